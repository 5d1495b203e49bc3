// Stand-in for LibsDisguises' PlayerDisguise: a disguise as a named player, with a skin and a name tag.
package me.libraryaddict.disguise.disguisetypes;

public class PlayerDisguise extends Disguise {

    private final String name;
    private String skin;
    private boolean nameVisible = true;

    public PlayerDisguise(String name) {
        super(DisguiseType.PLAYER);
        this.name = name;
    }

    public void setSkin(String skin) {
        this.skin = skin;
    }

    public void setNameVisible(boolean nameVisible) {
        this.nameVisible = nameVisible;
    }

    @Override
    public String toString() {
        return DisguiseType.PLAYER + " " + name + (skin == null ? "" : " skin " + skin)
                + (nameVisible ? "" : " name hidden") + getWatcher();
    }
}
