package co.norlera.corpses.tasks;

import co.norlera.corpses.CorpsesPlugin;
import co.norlera.corpses.managers.CorpseManager;
import co.norlera.corpses.model.Corpse;

public final class DespawnTask implements Runnable {
    private final CorpsesPlugin plugin;
    private final CorpseManager mgr;
    private final Corpse corpse;

    public DespawnTask(CorpsesPlugin plugin, CorpseManager mgr, Corpse corpse) {
        this.plugin = plugin;
        this.mgr = mgr;
        this.corpse = corpse;
    }

    @Override
    public void run() {
        // This is a one-shot run. It does nothing when the corpse is missing or the plugin has
        // been disabled since it was scheduled.
        if (corpse == null)
            return;
        if (!plugin.owningPlugin().isEnabled())
            return;
        mgr.despawn(corpse);
    }
}
