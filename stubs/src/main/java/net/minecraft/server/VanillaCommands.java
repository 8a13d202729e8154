// Stand-in for Minecraft's built-in commands (net.minecraft.server.command: TeleportCommand, TimeCommand,
// GameModeCommand, FillCommand, SetBlockCommand, GiveCommand, SummonCommand, KillCommand, TickCommand, StopCommand).
package net.minecraft.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

// Coordinates are numbers or ~/~n relative to the source; targets are @s, @p, @a, the player's name,
// or @e/@n with [type=..,limit=..,sort=nearest,distance=..N]: as far as the mod's jobs and a scene need.
/** The few vanilla commands a user needs to set a scene, in the game's syntax and wording. */
final class VanillaCommands {
    /** A command's work on its words (after the command name). */
    @FunctionalInterface
    private interface Handler {
        int run(class_2168 source, String[] args) throws CommandSyntaxException;
    }

    private VanillaCommands() {}

    static void register(CommandDispatcher<class_2168> dispatcher, Main.Session session) {
        add(dispatcher, "tp", 2, VanillaCommands::teleport);
        add(dispatcher, "teleport", 2, VanillaCommands::teleport);
        add(dispatcher, "time", 2, VanillaCommands::time);
        add(dispatcher, "gamemode", 2, VanillaCommands::gamemode);
        add(dispatcher, "fill", 2, VanillaCommands::fill);
        add(dispatcher, "setblock", 2, VanillaCommands::setblock);
        add(dispatcher, "give", 2, VanillaCommands::give);
        add(dispatcher, "summon", 2, VanillaCommands::summon);
        add(dispatcher, "kill", 2, VanillaCommands::kill);
        add(dispatcher, "tick", 3, (source, a) -> {
            // /tick sprint here runs every requested tick inside this call and reports only when
            // they are done, whereas the game spreads a sprint over its later server ticks and
            // replies when it ends.
            if (a.length != 2 || !a[0].equals("sprint")) throw new CommandSyntaxException("Usage: /tick sprint <ticks>");
            int ticks = duration(a[1]);
            long start = System.nanoTime();
            session.tick(ticks);
            double ms = Math.max((System.nanoTime() - start) / 1e6, 0.001);
            feedback(source, String.format(Locale.ROOT, "Sprint completed with %.0f ticks per second, or %.2f ms per tick",
                ticks * 1000 / ms, ms / Math.max(ticks, 1)));
            return ticks;
        });
        add(dispatcher, "stop", 4, (source, a) -> {
            session.close();
            return 1;
        });
    }

    /** /name and /name <words...>, gated at the game's permission level for it. */
    private static void add(CommandDispatcher<class_2168> dispatcher, String name, int level, Handler handler) {
        dispatcher.register(class_2170.method_9247(name)
            .requires(s -> s.method_9259(level))
            .executes(c -> handler.run(c.getSource(), new String[0]))
            .then(class_2170.method_9244("args", StringArgumentType.greedyString())
                .executes(c -> handler.run(c.getSource(), StringArgumentType.getString(c, "args").strip().split("\\s+")))));
    }

    private static void feedback(class_2168 source, String text) {
        source.method_9226(() -> class_2561.method_43470(text), true);
    }

    // ---- the commands ----

    private static int teleport(class_2168 source, String[] a) throws CommandSyntaxException {
        List<class_1297> targets;
        class_243 to;
        if (a.length == 3 || a.length == 4) {
            targets = a.length == 3 ? select(source, "@s") : select(source, a[0]);
            to = position(source, a, a.length - 3, true);
        } else if (a.length == 1 || a.length == 2) {
            targets = a.length == 1 ? select(source, "@s") : select(source, a[0]);
            List<class_1297> dest = select(source, a[a.length - 1]);
            if (dest.size() != 1) throw new CommandSyntaxException("Only one entity is allowed, but the provided selector allows more than one");
            to = dest.get(0).method_19538();
        } else {
            throw new CommandSyntaxException("Usage: /tp [targets] <x> <y> <z> | /tp [targets] <destination>");
        }
        for (class_1297 e : targets) {
            e.method_5859(to.field_1352, to.field_1351, to.field_1350);
            e.method_18800(0, 0, 0);
        }
        String where = String.format(Locale.ROOT, "%.2f, %.2f, %.2f", to.field_1352, to.field_1351, to.field_1350);
        feedback(source, "Teleported " + who(targets) + " to " + where);
        return targets.size();
    }

    private static int time(class_2168 source, String[] a) throws CommandSyntaxException {
        class_3218 world = (class_3218) source.method_9225();
        if (a.length == 2 && a[0].equals("query") && a[1].equals("daytime")) {
            feedback(source, "The time is " + Math.floorMod(world.method_8532(), 24000L));
            return (int) Math.floorMod(world.method_8532(), 24000L);
        }
        if (a.length != 2 || !a[0].equals("set") && !a[0].equals("add")) {
            throw new CommandSyntaxException("Usage: /time set <day|noon|night|midnight|ticks> | /time add <ticks> | /time query daytime");
        }
        long value = switch (a[1]) {
            case "day" -> 1000;
            case "noon" -> 6000;
            case "night" -> 13000;
            case "midnight" -> 18000;
            default -> duration(a[1]);
        };
        long time = a[0].equals("set") ? value : world.method_8532() + value;
        for (class_3218 w : source.method_9211().method_3738()) w.method_29199(time);
        feedback(source, "Set the time to " + Math.floorMod(time, 24000L));
        return (int) Math.floorMod(time, 24000L);
    }

    private static int gamemode(class_2168 source, String[] a) throws CommandSyntaxException {
        if (a.length < 1 || a.length > 2) throw new CommandSyntaxException("Usage: /gamemode <survival|creative|adventure|spectator> [target]");
        class_3222.GameMode mode;
        try {
            mode = class_3222.GameMode.valueOf(a[0].toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new CommandSyntaxException("Unknown game mode '" + a[0] + "'");
        }
        String modeName = a[0].substring(0, 1).toUpperCase(Locale.ROOT) + a[0].substring(1).toLowerCase(Locale.ROOT) + " Mode";
        int changed = 0;
        for (class_1297 e : select(source, a.length == 2 ? a[1] : "@s")) {
            if (!(e instanceof class_3222 p)) continue;
            p.setGameMode(mode);
            feedback(source, e == source.method_9228() ? "Set own game mode to " + modeName
                : "Set " + e.method_5477().getString() + "'s game mode to " + modeName);
            changed++;
        }
        return changed;
    }

    private static int fill(class_2168 source, String[] a) throws CommandSyntaxException {
        if (a.length != 7) throw new CommandSyntaxException("Usage: /fill <x1> <y1> <z1> <x2> <y2> <z2> <block>");
        class_2338 from = blockPos(source, a, 0), to = blockPos(source, a, 3);
        class_2248 block = block(a[6]);
        int x0 = Math.min(from.method_10263(), to.method_10263()), x1 = Math.max(from.method_10263(), to.method_10263());
        int y0 = Math.min(from.method_10264(), to.method_10264()), y1 = Math.max(from.method_10264(), to.method_10264());
        int z0 = Math.min(from.method_10260(), to.method_10260()), z1 = Math.max(from.method_10260(), to.method_10260());
        long volume = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        if (volume > 32768) throw new CommandSyntaxException("Too many blocks in the specified area (maximum 32768, specified " + volume + ")");
        int count = 0;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    if (source.method_9225().method_8501(new class_2338(x, y, z), block.method_9564())) count++;
                }
            }
        }
        if (count == 0) throw new CommandSyntaxException("No blocks were filled");
        feedback(source, "Successfully filled " + count + " block(s)");
        return count;
    }

    private static int setblock(class_2168 source, String[] a) throws CommandSyntaxException {
        if (a.length != 4) throw new CommandSyntaxException("Usage: /setblock <x> <y> <z> <block>");
        class_2338 pos = blockPos(source, a, 0);
        if (!source.method_9225().method_8501(pos, block(a[3]).method_9564())) throw new CommandSyntaxException("Could not set the block");
        feedback(source, "Changed the block at " + pos.method_23854());
        return 1;
    }

    private static int give(class_2168 source, String[] a) throws CommandSyntaxException {
        if (a.length < 2 || a.length > 3) throw new CommandSyntaxException("Usage: /give <targets> <item> [count]");
        List<class_1297> targets = select(source, a[0]);
        class_1792 item = class_7923.field_41178.method_63535(class_2960.method_60654(a[1].contains(":") ? a[1] : "minecraft:" + a[1]));
        if (item == class_1802.field_8162) throw new CommandSyntaxException("Unknown item '" + a[1] + "'");
        int count = a.length == 3 ? integer(a[2]) : 1;
        int given = 0;
        for (class_1297 e : targets) {
            if (e instanceof class_1657 p) {
                p.method_7270(new class_1799(item, count));
                given++;
            }
        }
        if (given == 0) throw new CommandSyntaxException("No player was found");
        feedback(source, "Gave " + count + " [" + itemName(item) + "] to " + who(targets));
        return given;
    }

    private static int summon(class_2168 source, String[] a) throws CommandSyntaxException {
        if (a.length != 1 && a.length != 4) throw new CommandSyntaxException("Usage: /summon <entity> [x y z]");
        class_1299<?> type = class_1299.byId(a[0]);
        class_1297 entity = type == null ? null : type.create(source.method_9225());
        // Only living entities can be summoned in this stub; the game's /summon also takes other
        // summonable types, such as arrows or items.
        if (!(entity instanceof class_1309)) throw new CommandSyntaxException("Can't summon '" + a[0] + "' here (villager or a mob)");
        class_243 at = a.length == 4 ? position(source, a, 1, true) : source.method_9222();
        entity.method_5808(at.field_1352, at.field_1351, at.field_1350, 0f, 0f);
        if (!source.method_9225().method_8649(entity)) throw new CommandSyntaxException("Unable to summon entity");
        feedback(source, "Summoned new " + entity.method_5477().getString());
        return 1;
    }

    private static int kill(class_2168 source, String[] a) throws CommandSyntaxException {
        List<class_1297> targets = select(source, a.length == 0 ? "@s" : a[0]);
        for (class_1297 e : targets) {
            if (e instanceof class_1309 living) {
                living.method_64397((class_3218) e.method_37908(), new class_1282("genericKill", null), Float.MAX_VALUE);
            } else {
                e.method_31472();
            }
        }
        feedback(source, targets.size() == 1 ? "Killed " + targets.get(0).method_5477().getString()
            : "Killed " + targets.size() + " entities");
        return targets.size();
    }

    // ---- arguments ----

    /** Entities named by a target selector; an error when none match, as in the game. */
    static List<class_1297> select(class_2168 source, String selector) throws CommandSyntaxException {
        class_3218 world = (class_3218) source.method_9225();
        class_243 from = source.method_9222();
        List<class_1297> out = new ArrayList<>();
        if (selector.equals("@s")) {
            if (source.method_9228() != null) out.add(source.method_9228());
        } else if (selector.equals("@p") || selector.equals("@a") || selector.equals("@r") || !selector.startsWith("@")) {
            for (class_1657 p : world.method_18456()) {
                if (selector.startsWith("@") || p.method_5477().getString().equals(selector)) out.add(p);
            }
            // @r keeps the nearest player in this stub, whereas the game picks a random player.
            if (selector.equals("@p") || selector.equals("@r")) nearestFirst(out, from, 1);
        } else if (selector.startsWith("@e") || selector.startsWith("@n")) {
            String[] filters = selector.length() > 2 && selector.charAt(2) == '[' && selector.endsWith("]")
                ? selector.substring(3, selector.length() - 1).split(",") : new String[0];
            if (selector.length() > 2 && filters.length == 0) throw new CommandSyntaxException("Invalid selector '" + selector + "'");
            class_1299<?> type = null;
            int limit = selector.startsWith("@n") ? 1 : Integer.MAX_VALUE;
            boolean nearest = selector.startsWith("@n");
            double maxDistance = Double.MAX_VALUE;
            for (String f : filters) {
                String[] kv = f.split("=", 2);
                String value = kv.length == 2 ? kv[1].strip() : "";
                switch (kv[0].strip()) {
                    case "type" -> {
                        type = class_1299.byId(value);
                        if (type == null) throw new CommandSyntaxException("Unknown entity type '" + value + "'");
                    }
                    case "limit" -> limit = integer(value);
                    // Only "nearest" sorts here; any other value leaves the world's own order. The
                    // game also honours furthest, random and arbitrary.
                    case "sort" -> nearest = value.equals("nearest");
                    // Only the form ..N is read correctly, as an upper bound. The game also takes
                    // lower bounds, ranges and exact values. Here the two dots are simply removed,
                    // so "5..10" parses as 510 and a bare "5" means at most 5.
                    case "distance" -> maxDistance = Double.parseDouble(value.replace("..", ""));
                    default -> throw new CommandSyntaxException("Unknown option '" + kv[0] + "'");
                }
            }
            for (class_1297 e : world.method_27909()) {
                if ((type == null || e.method_5864() == type) && Math.sqrt(e.method_5707(from)) <= maxDistance) out.add(e);
            }
            if (nearest || limit < out.size()) nearestFirst(out, from, limit);
        } else {
            throw new CommandSyntaxException("Unknown selector type '" + selector + "'");
        }
        if (out.isEmpty()) throw new CommandSyntaxException(selector.startsWith("@e") || selector.startsWith("@n")
            ? "No entity was found" : "No player was found");
        return out;
    }

    private static void nearestFirst(List<class_1297> list, class_243 from, int limit) {
        list.sort(Comparator.comparingDouble(e -> e.method_5707(from)));
        while (list.size() > limit) list.remove(list.size() - 1);
    }

    /** Three coordinates at a[i..i+2]: numbers, ~ or ~n; whole numbers are block centres in x and z when centred. */
    private static class_243 position(class_2168 source, String[] a, int i, boolean centred) throws CommandSyntaxException {
        class_243 base = source.method_9222();
        double[] origin = {base.field_1352, base.field_1351, base.field_1350};
        double[] out = new double[3];
        for (int k = 0; k < 3; k++) {
            String s = a[i + k];
            try {
                // Only absolute and ~ relative coordinates are read; the game's ^ local
                // coordinates fail here as unparsable numbers.
                if (s.startsWith("~")) {
                    out[k] = origin[k] + (s.length() > 1 ? Double.parseDouble(s.substring(1)) : 0);
                } else {
                    out[k] = Double.parseDouble(s);
                    if (centred && k != 1 && !s.contains(".")) out[k] += 0.5;
                }
            } catch (NumberFormatException e) {
                throw new CommandSyntaxException("Expected a coordinate, found '" + s + "'");
            }
        }
        return new class_243(out[0], out[1], out[2]);
    }

    private static class_2338 blockPos(class_2168 source, String[] a, int i) throws CommandSyntaxException {
        class_243 p = position(source, a, i, false);
        return class_2338.method_49637(p.field_1352, p.field_1351, p.field_1350);
    }

    private static class_2248 block(String id) throws CommandSyntaxException {
        class_2248 block = class_2246.byId(id);
        if (block == null) throw new CommandSyntaxException("Unknown block type '" + id + "'");
        return block;
    }

    private static int integer(String s) throws CommandSyntaxException {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Expected integer, found '" + s + "'");
        }
    }

    /** Ticks, or with a unit as the game takes it: 30s (seconds), 2d (days), 600t. */
    private static int duration(String s) throws CommandSyntaxException {
        // Only whole numbers are accepted before the unit, whereas the game also takes fractions
        // such as 0.5d; "0.5d" throws "Expected integer" here.
        int scale = s.endsWith("s") ? 20 : s.endsWith("d") ? 24000 : 1;
        return integer(s.endsWith("s") || s.endsWith("d") || s.endsWith("t") ? s.substring(0, s.length() - 1) : s) * scale;
    }

    private static String who(List<class_1297> entities) {
        return entities.size() == 1 ? entities.get(0).method_5477().getString() : entities.size() + " entities";
    }

    /** The English name of an item from its id: minecraft:iron_sword -> Iron Sword. */
    static String itemName(class_1792 item) {
        return class_2248.englishName(item.toString().substring(item.toString().indexOf(':') + 1));
    }
}
