// Stand-in for Bukkit's PlayerInteractEvent: a player clicks with a hand, at a block or at the air.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * As in Bukkit, a click with no block starts with the block use denied, so it counts as cancelled
 * from the start.
 */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {

    private final Action action;
    private final ItemStack item;
    private final Block clickedBlock;
    private final EquipmentSlot hand;
    private Result useClickedBlock;
    private Result useItemInHand = Result.DEFAULT;

    /** The block face is taken for Bukkit's constructor shape; nothing reads it. */
    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace, EquipmentSlot hand) {
        super(who);
        this.action = action;
        this.item = item;
        this.clickedBlock = clickedBlock;
        this.hand = hand;
        useClickedBlock = clickedBlock == null ? Result.DENY : Result.ALLOW;
    }

    public Action getAction() {
        return action;
    }

    public ItemStack getItem() {
        return item;
    }

    public Block getClickedBlock() {
        return clickedBlock;
    }

    public EquipmentSlot getHand() {
        return hand;
    }

    public Result useInteractedBlock() {
        return useClickedBlock;
    }

    public Result useItemInHand() {
        return useItemInHand;
    }

    @Override
    public boolean isCancelled() {
        return useClickedBlock == Result.DENY;
    }

    @Override
    public void setCancelled(boolean cancel) {
        useClickedBlock = cancel ? Result.DENY : (useClickedBlock == Result.DENY ? Result.DEFAULT : useClickedBlock);
        useItemInHand = cancel ? Result.DENY : (useItemInHand == Result.DENY ? Result.DEFAULT : useItemInHand);
    }
}
