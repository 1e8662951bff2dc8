package dev.solsavia.rankedsmpx.managers;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;

/**
 * Writes settings into config.yml, and merges new default keys into YAML files as text
 * (SegmentTree), so the user's values, comments and order survive.
 */
public class ConfigUpdater {

    private final RankedSMPXPlugin plugin;

    public ConfigUpdater(@NotNull RankedSMPXPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Sets each dotted path to its value, typed: "true"/"false" as booleans, whole numbers as
     * ints, decimals as doubles, anything else as text. Then saves config.yml.
     *
     * @return false when the file could not be written
     */
    public boolean updateValues(@NotNull Map<String, String> values) {
        FileConfiguration config = plugin.getConfig();
        values.forEach((path, value) -> config.set(path, typed(value)));
        try {
            config.save(new File(plugin.getDataFolder(), "config.yml"));
            return true;
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save config.yml: " + e.getMessage());
            return false;
        }
    }

    private static Object typed(String value) {
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(value);
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException notInt) {
            try {
                return Double.parseDouble(value);
            } catch (NumberFormatException notNumber) {
                return value;
            }
        }
    }

    /**
     * A YAML file as a tree of keys. Each node owns its text lines: the comments and blank lines
     * above its key, the key line, and any lines of its value (lists, block text); its children
     * follow. Printing the tree in order gives the file back line for line.
     */
    public static final class SegmentTree {

        private static final Pattern KEY = Pattern.compile("^( *)([^\\s#-][^:]*):(\\s.*)?$");
        private static final Pattern BLOCK = Pattern.compile("^\\s*[|>][-+0-9]*\\s*(#.*)?$");

        private final String key;
        private final int indent;
        private final boolean block;
        private final List<String> lines = new ArrayList<>();
        private final List<SegmentTree> children = new ArrayList<>();

        private SegmentTree(String key, int indent, boolean block) {
            this.key = key;
            this.indent = indent;
            this.block = block;
        }

        @NotNull
        public static SegmentTree parse(@NotNull List<String> input) {
            SegmentTree root = new SegmentTree(null, -1, false);
            List<SegmentTree> stack = new ArrayList<>(List.of(root));
            List<String> pending = new ArrayList<>();
            int end = input.size();
            // Text split on "\n" ends in one empty element that is not a line of the file.
            if (end > 0 && input.get(end - 1).replace("\r", "").isEmpty()) {
                end--;
            }
            for (String raw : input.subList(0, end)) {
                String line = raw.endsWith("\r") ? raw.substring(0, raw.length() - 1) : raw;
                SegmentTree last = stack.get(stack.size() - 1);
                int lineIndent = line.length() - line.stripLeading().length();
                Matcher matcher = KEY.matcher(line);
                // Inside a | or > text, even "a: b" or "# b" is text.
                boolean text = last.block && lineIndent > last.indent;
                if (line.isBlank() || (!text && line.trim().startsWith("#"))) {
                    pending.add(line);
                } else if (!text && matcher.matches()) {
                    while (stack.get(stack.size() - 1).indent >= lineIndent) {
                        stack.remove(stack.size() - 1);
                    }
                    String value = matcher.group(3) == null ? "" : matcher.group(3);
                    SegmentTree node = new SegmentTree(matcher.group(2).trim(), lineIndent, BLOCK.matcher(value).matches());
                    node.lines.addAll(pending);
                    node.lines.add(line);
                    pending.clear();
                    stack.get(stack.size() - 1).children.add(node);
                    stack.add(node);
                } else {
                    last.lines.addAll(pending); // List items, block text and other value lines
                    last.lines.add(line);
                    pending.clear();
                }
            }
            stack.get(stack.size() - 1).lines.addAll(pending);
            return root;
        }

        /**
         * Adds every key that defaults has and this tree lacks, with its comments and children,
         * after the nearest earlier sibling it shares with defaults. Existing keys keep their
         * values, comments and order.
         *
         * @return how many keys were added, nested ones included
         */
        public int mergeFrom(@NotNull SegmentTree defaults) {
            int added = 0;
            int insertAt = 0;
            for (SegmentTree def : defaults.children) {
                SegmentTree mine = child(def.key);
                if (mine != null) {
                    added += mine.mergeFrom(def);
                    insertAt = children.indexOf(mine) + 1;
                } else {
                    children.add(insertAt++, def);
                    added += def.size();
                }
            }
            return added;
        }

        @NotNull
        public List<String> toLines() {
            List<String> out = new ArrayList<>(lines);
            for (SegmentTree child : children) {
                out.addAll(child.toLines());
            }
            return out;
        }

        private SegmentTree child(String childKey) {
            for (SegmentTree child : children) {
                if (child.key.equals(childKey)) {
                    return child;
                }
            }
            return null;
        }

        private int size() {
            int count = 1;
            for (SegmentTree child : children) {
                count += child.size();
            }
            return count;
        }
    }
}
