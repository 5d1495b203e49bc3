// Stand-in for LibsDisguises' Disguise: a disguise type with the watcher that holds how it looks.
package me.libraryaddict.disguise.disguisetypes;

public abstract class Disguise {

    private final DisguiseType type;
    private final FlagWatcher watcher = new FlagWatcher();

    protected Disguise(DisguiseType type) {
        this.type = type;
    }

    public FlagWatcher getWatcher() {
        return watcher;
    }

    @Override
    public String toString() {
        return type + watcher.toString();
    }
}
