// The stand-in server's ItemMeta: plain fields, so Gson stores and restores it. No enchantments:
// nothing in the stand-in server enchants items.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private Integer customModelData;

    public boolean isEmpty() {
        return displayName == null && lore == null && customModelData == null;
    }

    public boolean hasDisplayName() {
        return displayName != null && !displayName.isEmpty();
    }

    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    public int getCustomModelData() {
        // Gives 0 when none is set, where Bukkit throws an IllegalStateException and asks that
        // hasCustomModelData be checked first.
        return customModelData == null ? 0 : customModelData;
    }

    public void setCustomModelData(Integer data) {
        customModelData = data;
    }

    public boolean isUnbreakable() {
        // Always false; this meta keeps no unbreakable flag.
        return false;
    }

    public boolean hasEnchants() {
        return false;
    }

    public Map<Enchantment, Integer> getEnchants() {
        return Collections.emptyMap();
    }

    /** The fields that are set, as NBT text: {display:{Name:"...",Lore:["..."]},CustomModelData:7}. */
    public String getAsString() {
        List<String> display = new ArrayList<>();
        if (displayName != null) display.add("Name:" + quote(displayName));
        if (lore != null) display.add("Lore:[" + String.join(",", lore.stream().map(StandInItemMeta::quote).toList()) + "]");
        List<String> tags = new ArrayList<>();
        if (!display.isEmpty()) tags.add("display:{" + String.join(",", display) + "}");
        if (customModelData != null) tags.add("CustomModelData:" + customModelData);
        return "{" + String.join(",", tags) + "}";
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    @Override
    public StandInItemMeta clone() {
        StandInItemMeta copy = new StandInItemMeta();
        copy.displayName = displayName;
        copy.setLore(lore);
        copy.customModelData = customModelData;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && Objects.equals(displayName, m.displayName)
                && Objects.equals(lore, m.lore) && Objects.equals(customModelData, m.customModelData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, customModelData);
    }
}
