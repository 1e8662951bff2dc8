// Stand-in server: the console verbs for what players do in the world and what they see of the third-party
// plug-ins. Each fires what a Paper server fires for that action (of the events the plug-ins here listen to)
// and prints what came of it:
//   kill <victim> [killer]          hit <attacker> <victim> [damage]   use <name>       hold <name> <slot 0-8>
//   drop <name>                     pickup <name> <material>           xp <name> <amount>
//   effect <name> <type> <seconds> [amplifier]                         gamemode <name> <mode>
//   give <name> <material> [amount] inv <name>     click <name> <slot> [left|right|shift_left|shift_right]
//   close <name>                    dialog <name> [<button> [key=value ...]]
//   papi <name> <text>              lp <name>      tab <name>
//   fall <name> <blocks> [victim]   craft <name> <result material> [amount]
package org.bukkit.craftbukkit;

import static org.bukkit.craftbukkit.ConsoleHost.need;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import me.clip.placeholderapi.PlaceholderAPI;
import me.neznamy.tab.standin.TabStandInPlugin;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.dialog.CraftDialogHost;
import org.bukkit.craftbukkit.entity.CraftItem;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Team;
import standin.luckperms.LuckPermsStandIn;

/**
 * Registers console verbs on the host; most look up a player by name, build the event a Paper
 * server fires for that action, hand it to the plug-in manager through fire, and apply the result
 * (health, inventory, cursor, dropped item) only when the event comes back uncancelled. Shared
 * helpers keep the verbs alike: hit and hurt for damage, material for item names, room for free
 * space, click for slot moves. Bad input is reported by throwing IllegalArgumentException or
 * IllegalStateException with a usage line or reason.
 */
final class PlayVerbs {
    private PlayVerbs() { }

    static void register(ConsoleHost host) {
        CraftServer server = host.server();
        host.verb("kill", (h, a) -> {
            CraftPlayer victim = h.player(need(a, 0, "kill <victim> [killer]"));
            victim.setKiller(a.length > 1 ? h.player(a[1]) : null);
            victim.die();
        });
        host.verb("hit", (h, a) -> {
            String usage = "hit <attacker> <victim> [damage]";
            hit(server, h.player(need(a, 0, usage)), h.player(need(a, 1, usage)), a.length > 2 ? Double.parseDouble(a[2]) : 1.0);
        });
        host.verb("fall", (h, a) -> {
            // Falls from <blocks> above where the player stands (smashing the victim just before landing, as with a
            // mace), then lands: fall damage past 3 blocks (EntityDamageEvent FALL), then the move onto the ground.
            String usage = "fall <name> <blocks> [victim]";
            CraftPlayer p = h.player(need(a, 0, usage));
            int blocks = Integer.parseInt(need(a, 1, usage));
            Location ground = p.getLocation();
            Location top = ground.clone().add(0, blocks, 0);
            p.teleport(top);
            p.setFallDistance(blocks);
            p.see("falls", blocks + " blocks");
            if (a.length > 2) hit(server, p, h.player(a[2]), 1.0);
            p.teleport(ground);
            if (blocks > 3) {
                EntityDamageEvent event = fire(server, new EntityDamageEvent(p, EntityDamageEvent.DamageCause.FALL, blocks - 3));
                if (event.isCancelled()) p.see("hurt", "no fall damage (cancelled)");
                else hurt(p, event.getFinalDamage(), "fall");
            }
            p.setFallDistance(0);
            if (fire(server, new PlayerMoveEvent(p, top, ground)).isCancelled()) p.teleport(top);
        });
        host.verb("use", (h, a) -> {
            CraftPlayer p = h.player(need(a, 0, "use <name>"));
            ItemStack held = p.getInventory().getItemInMainHand();
            if (held.getType().isAir()) throw new IllegalArgumentException(p.getName() + " holds nothing to use");
            p.see("uses", held.toString());
            PlayerInteractEvent event = fire(server, new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, held, null, EquipmentSlot.HAND));
            if (event.isCancelled()) p.see("uses", "cancelled");
        });
        host.verb("hold", (h, a) -> {
            String usage = "hold <name> <slot 0-8>";
            CraftPlayer p = h.player(need(a, 0, usage));
            p.getInventory().setHeldItemSlot(Integer.parseInt(need(a, 1, usage)));
            ItemStack held = p.getInventory().getItemInMainHand();
            p.see("holds", "slot " + a[1] + ": " + (held.getType().isAir() ? "nothing" : held));
        });
        host.verb("drop", (h, a) -> {
            CraftPlayer p = h.player(need(a, 0, "drop <name>"));
            ItemStack held = p.getInventory().getItemInMainHand();
            if (held.getType().isAir()) throw new IllegalArgumentException(p.getName() + " holds nothing to drop");
            p.getInventory().setItemInMainHand(null);
            CraftItem item = new CraftItem(p.getEyeLocation(), held);
            if (fire(server, new PlayerDropItemEvent(p, item)).isCancelled()) {
                p.getInventory().setItemInMainHand(held);
                p.see("drops", held + " (cancelled, kept)");
            } else {
                ((CraftWorld) p.getWorld()).addEntity(item);
                p.see("drops", held.toString());
            }
        });
        host.verb("pickup", (h, a) -> {
            String usage = "pickup <name> <material>";
            CraftPlayer p = h.player(need(a, 0, usage));
            Material material = material(need(a, 1, usage));
            CraftItem nearest = null;
            for (Entity e : p.getWorld().getEntities()) {
                if (e instanceof CraftItem i && i.getItemStack().getType() == material
                        && (nearest == null || i.getLocation().distanceSquared(p.getLocation()) < nearest.getLocation().distanceSquared(p.getLocation()))) {
                    nearest = i;
                }
            }
            if (nearest == null) throw new IllegalArgumentException("No " + material + " lies in " + p.getWorld().getName());
            ItemStack stack = nearest.getItemStack();
            int remaining = stack.getAmount() - room(p.getInventory(), stack);
            if (remaining >= stack.getAmount()) throw new IllegalArgumentException(p.getName() + " has no room for " + stack);
            if (fire(server, new EntityPickupItemEvent(p, nearest, Math.max(0, remaining))).isCancelled()) {
                p.see("picks up", stack + " (cancelled)");
                return;
            }
            HashMap<Integer, ItemStack> left = p.getInventory().addItem(stack.clone());
            if (left.isEmpty()) nearest.remove();
            else nearest.setItemStack(left.get(0));
            p.see("picks up", stack + (left.isEmpty() ? "" : ", " + left.get(0).getAmount() + " left on the ground"));
        });
        host.verb("xp", (h, a) -> {
            String usage = "xp <name> <amount>";
            CraftPlayer p = h.player(need(a, 0, usage));
            PlayerExpChangeEvent event = fire(server, new PlayerExpChangeEvent(p, Integer.parseInt(need(a, 1, usage))));
            p.giveExp(event.getAmount());
            p.see("xp", (event.getAmount() >= 0 ? "+" : "") + event.getAmount() + " (level " + p.getLevel() + ", total " + p.getTotalExperience() + ")");
        });
        host.verb("effect", (h, a) -> {
            String usage = "effect <name> <type> <seconds> [amplifier]";
            CraftPlayer p = h.player(need(a, 0, usage));
            PotionEffectType type = PotionEffectType.getByName(need(a, 1, usage).replaceFirst("(?i)^minecraft:", ""));
            if (type == null) throw new IllegalArgumentException("No effect type " + a[1]);
            PotionEffect effect = new PotionEffect(type, Integer.parseInt(need(a, 2, usage)) * 20, a.length > 3 ? Integer.parseInt(a[3]) : 0);
            String shown = type.getKey().getKey() + " " + effect.getDuration() + " ticks, amplifier " + effect.getAmplifier();
            if (!p.addPotionEffect(effect, EntityPotionEffectEvent.Cause.COMMAND)) p.see("effect", shown + ": cancelled");
            else if (!effect.equals(p.getPotionEffect(type))) p.see("effect", shown + ": the stronger or longer one active stays");
        });
        host.verb("gamemode", (h, a) -> {
            String usage = "gamemode <name> <survival|creative|adventure|spectator>";
            CraftPlayer p = h.player(need(a, 0, usage));
            p.setGameMode(GameMode.valueOf(need(a, 1, usage).toUpperCase(Locale.ROOT)));
            p.see("gamemode", p.getGameMode().name());
        });
        host.verb("craft", (h, a) -> {
            // The stand-in knows no recipes, so the line names what the grid's items make.
            String usage = "craft <name> <result material> [amount]";
            CraftPlayer p = h.player(need(a, 0, usage));
            InventoryView view = p.getOpenInventory();
            if (!(view.getTopInventory() instanceof CraftingInventory grid)) throw new IllegalArgumentException(p.getName() + " has no crafting grid open");
            grid.setResult(new ItemStack(material(need(a, 1, usage)), a.length > 2 ? Integer.parseInt(a[2]) : 1));
            fire(server, new PrepareItemCraftEvent(grid, view, false));
            ItemStack result = grid.getItem(0);
            if (result == null || result.getType().isAir()) {
                p.see("crafts", "nothing (no result shown)");
                return;
            }
            if (fire(server, new CraftItemEvent(view, InventoryType.SlotType.RESULT, 0, ClickType.LEFT, InventoryAction.PICKUP_ALL)).isCancelled()) {
                p.see("crafts", result + " (cancelled)");
                return;
            }
            // One item is taken from every non-empty grid slot, whatever the result; unlike a real
            // server, no container item such as an emptied bucket is handed back.
            for (int slot = 1; slot < grid.getSize(); slot++) {
                ItemStack item = grid.getItem(slot);
                if (item != null && item.getAmount() > 1) item.setAmount(item.getAmount() - 1);
                else grid.setItem(slot, null);
            }
            grid.setResult(null);
            p.getInventory().addItem(result);
            p.see("crafts", result.toString());
        });
        host.verb("give", (h, a) -> {
            String usage = "give <name> <material> [amount]";
            CraftPlayer p = h.player(need(a, 0, usage));
            ItemStack stack = new ItemStack(material(need(a, 1, usage)), a.length > 2 ? Integer.parseInt(a[2]) : 1);
            HashMap<Integer, ItemStack> left = p.getInventory().addItem(stack.clone());
            p.see("receives", stack + (left.isEmpty() ? "" : ", " + left.get(0).getAmount() + " did not fit"));
        });
        host.verb("inv", (h, a) -> {
            CraftPlayer p = h.player(need(a, 0, "inv <name>"));
            InventoryView view = p.getOpenInventory();
            boolean own = view.getType() == InventoryType.CRAFTING;
            p.see("inventory", own ? "own (held slot " + p.getInventory().getHeldItemSlot() + ")"
                    : Text.plain(view.getTitle()) + " (" + view.getTopInventory().getSize() + " slots, then the own inventory)");
            for (int raw = 0; raw < view.countSlots(); raw++) {
                if (own && raw < view.getTopInventory().getSize()) continue;
                ItemStack item = view.getItem(raw);
                boolean hotbar = raw >= view.getTopInventory().getSize() && view.convertSlot(raw) < 9;
                if (item != null) p.see("inventory", "  slot " + raw + (hotbar ? " (hotbar " + view.convertSlot(raw) + ")" : "") + ": " + item);
            }
            if (!p.getItemOnCursor().getType().isAir()) p.see("inventory", "  cursor: " + p.getItemOnCursor());
        });
        host.verb("click", (h, a) -> {
            String usage = "click <name> <slot> [left|right|shift_left|shift_right]";
            CraftPlayer p = h.player(need(a, 0, usage));
            click(server, p, Integer.parseInt(need(a, 1, usage)), ClickType.valueOf((a.length > 2 ? a[2] : "left").toUpperCase(Locale.ROOT)));
        });
        host.verb("close", (h, a) -> {
            CraftPlayer p = h.player(need(a, 0, "close <name>"));
            boolean own = p.getOpenInventory().getType() == InventoryType.CRAFTING;
            if (own && p.getItemOnCursor().getType().isAir()) throw new IllegalArgumentException(p.getName() + " has no inventory open");
            p.closeInventory();
            if (own) p.see("closes", "own inventory");
        });
        host.verb("dialog", (h, a) -> {
            CraftPlayer p = h.player(need(a, 0, "dialog <name> [<button> [key=value ...]]"));
            DialogLike dialog = p.getOpenDialog();
            if (dialog == null) throw new IllegalArgumentException(p.getName() + " has no dialog open");
            if (a.length == 1) CraftDialogHost.describe(p.getName(), dialog).forEach(server::print);
            else server.print(CraftDialogHost.press(p, dialog, String.join(" ", List.of(a).subList(1, a.length))));
        });
        host.verb("papi", (h, a) -> {
            String name = need(a, 0, "papi <name> <text with %placeholders%>");
            needPlugin(server, "PlaceholderAPI", "papi");
            String text = String.join(" ", List.of(a).subList(1, a.length));
            server.print("[papi] " + name + ": " + Text.plain(PlaceholderAPI.setPlaceholders(server.getOfflinePlayer(name), text)));
        });
        host.verb("lp", (h, a) -> {
            CraftPlayer p = h.player(need(a, 0, "lp <name>"));
            needPlugin(server, "LuckPerms", "luckperms");
            List<String> contexts = LuckPermsStandIn.contexts(p);
            server.print("[luckperms] " + p.getName() + ": " + (contexts.isEmpty() ? "no contexts from registered calculators" : String.join(", ", contexts)));
        });
        host.verb("tab", (h, a) -> {
            CraftPlayer p = h.player(need(a, 0, "tab <name>"));
            if (server.getPluginManager().isPluginEnabled("TAB")) {
                server.print("[tab] " + p.getName() + ": prefix \"" + tabText(TabStandInPlugin.getTabListPrefix(p.getUniqueId()))
                        + "\", suffix \"" + tabText(TabStandInPlugin.getTabListSuffix(p.getUniqueId())) + "\" (from TAB)");
                return;
            }
            Team team = p.getScoreboard().getEntryTeam(p.getName());
            String line = "[tab] " + p.getName() + ": " + (team == null ? "no team"
                    : "prefix \"" + Text.plain(team.prefix()) + "\", suffix \"" + Text.plain(team.suffix()) + "\" (from team " + team.getName() + ")");
            Component listName = p.playerListName();
            if (!Text.plain(listName).equals(p.getName())) line += "; list name \"" + Text.plain(listName) + "\"";
            server.print(line);
        });
    }

    /** A melee hit: EntityDamageByEntityEvent, then the damage taken unless cancelled. */
    private static void hit(CraftServer server, CraftPlayer attacker, CraftPlayer victim, double damage) {
        if (victim.getGameMode() == GameMode.CREATIVE || victim.getGameMode() == GameMode.SPECTATOR) {
            victim.see("hurt", "no damage in " + victim.getGameMode().name().toLowerCase(Locale.ROOT) + " mode");
            return;
        }
        EntityDamageByEntityEvent event = fire(server, new EntityDamageByEntityEvent(attacker, victim, EntityDamageEvent.DamageCause.ENTITY_ATTACK, damage));
        if (event.isCancelled()) {
            victim.see("hurt", "no damage from " + attacker.getName() + " (cancelled)");
            return;
        }
        victim.setKiller(attacker);
        hurt(victim, event.getFinalDamage(), "from " + attacker.getName());
    }

    /**
     * Health drops by the damage given and is floored at 0 (20 health hit for 7 gives 13); unlike
     * a real server, nothing here applies armour, absorption or invulnerability ticks before
     * setHealth.
     */
    private static void hurt(CraftPlayer p, double damage, String how) {
        double health = Math.max(0, p.getHealth() - damage);
        p.see("hurt", damage + " " + how + ", health " + health);
        p.setHealth(health);
    }

    private static <T extends Event> T fire(CraftServer server, T event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null || m.isAir()) throw new IllegalArgumentException("No item " + name);
        return m;
    }

    private static void needPlugin(CraftServer server, String plugin, String option) {
        if (!server.getPluginManager().isPluginEnabled(plugin)) {
            throw new IllegalStateException(plugin + " is not on the server (start option --with " + option + ")");
        }
    }

    /** TAB's own '&' and '&#RRGGBB' codes, as plain text. */
    private static String tabText(String text) {
        return text == null ? "" : Text.plain(text.replaceAll("&#[0-9A-Fa-f]{6}", "").replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1"));
    }

    /** How many of the stack fit in the player's storage slots (0-35). */
    private static int room(Inventory inventory, ItemStack stack) {
        int room = 0;
        for (int slot = 0; slot < 36; slot++) {
            ItemStack there = inventory.getItem(slot);
            if (there == null) room += stack.getMaxStackSize();
            else if (there.isSimilar(stack)) room += Math.max(0, stack.getMaxStackSize() - there.getAmount());
        }
        return room;
    }

    /**
     * A click on a raw slot of the open view (the own inventory when none is open): InventoryClickEvent with the
     * action the click would take; unless cancelled, the move is made between slot and cursor (a shift-click
     * moves the stack into the other inventory of a container view).
     */
    private static void click(CraftServer server, CraftPlayer p, int raw, ClickType click) {
        // Only left, right and shift clicks are modelled; number keys, drops, double-clicks and
        // the other click types a real client can send are rejected here.
        if (!click.isShiftClick() && click != ClickType.LEFT && click != ClickType.RIGHT) throw new IllegalArgumentException("Clicks are left, right, shift_left or shift_right");
        InventoryView view = p.getOpenInventory();
        if (raw < 0 || raw >= view.countSlots()) throw new IllegalArgumentException("No slot " + raw + " in the open view (0-" + (view.countSlots() - 1) + ")");
        Inventory top = view.getTopInventory();
        ItemStack current = view.getItem(raw);
        ItemStack cursor = p.getItemOnCursor();
        boolean slotEmpty = current == null || current.getType().isAir();
        Inventory other = top.getType() == InventoryType.CRAFTING ? null : raw < top.getSize() ? view.getBottomInventory() : top;
        InventoryAction action;
        if (click.isShiftClick()) action = slotEmpty || other == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        else if (cursor.getType().isAir()) action = slotEmpty ? InventoryAction.NOTHING : click == ClickType.LEFT ? InventoryAction.PICKUP_ALL : InventoryAction.PICKUP_HALF;
        else if (slotEmpty) action = click == ClickType.LEFT ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_ONE;
        else if (!current.isSimilar(cursor)) action = InventoryAction.SWAP_WITH_CURSOR;
        else if (current.getAmount() >= current.getMaxStackSize()) action = InventoryAction.NOTHING;
        else if (click == ClickType.RIGHT) action = InventoryAction.PLACE_ONE;
        else action = cursor.getAmount() <= current.getMaxStackSize() - current.getAmount() ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME;
        InventoryType.SlotType slotType = raw >= top.getSize() ? (view.convertSlot(raw) < 9 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER)
                : top.getType() == InventoryType.CRAFTING && raw == 0 ? InventoryType.SlotType.RESULT : InventoryType.SlotType.CONTAINER;
        String what = "slot " + raw + " (" + (slotEmpty ? "empty" : current) + "), " + click;
        if (fire(server, new InventoryClickEvent(view, slotType, raw, click, action)).isCancelled()) {
            p.see("clicks", what + ": cancelled");
            return;
        }
        if (p.getOpenInventory() != view) {
            p.see("clicks", what + ": the view was closed");
            return;
        }
        switch (action) {
            case PICKUP_ALL, SWAP_WITH_CURSOR -> {
                view.setItem(raw, action == InventoryAction.SWAP_WITH_CURSOR ? cursor : null);
                p.setItemOnCursor(current.clone());
            }
            case PICKUP_HALF -> {
                ItemStack taken = current.clone();
                taken.setAmount((current.getAmount() + 1) / 2);
                ItemStack kept = current.clone();
                kept.setAmount(current.getAmount() - taken.getAmount());
                view.setItem(raw, kept);
                p.setItemOnCursor(taken);
            }
            case PLACE_ALL, PLACE_SOME, PLACE_ONE -> {
                int there = slotEmpty ? 0 : current.getAmount();
                int moved = action == InventoryAction.PLACE_ONE ? 1 : Math.min(cursor.getAmount(), cursor.getMaxStackSize() - there);
                ItemStack placed = cursor.clone();
                placed.setAmount(there + moved);
                view.setItem(raw, placed);
                ItemStack rest = cursor.clone();
                rest.setAmount(cursor.getAmount() - moved);
                p.setItemOnCursor(rest.getAmount() > 0 ? rest : null);
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                HashMap<Integer, ItemStack> left = other.addItem(current.clone());
                view.setItem(raw, left.isEmpty() ? null : left.get(0));
            }
            default -> { }
        }
        p.see("clicks", what + ": " + action);
    }
}
