// Stand-in for Minecraft's BuiltInRegistries (not the game's class): the ITEM registry holds air and the items
// that vanilla villager and wandering-trader trades buy and sell.
package net.minecraft.core.registries;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;

public final class BuiltInRegistries {
    private static final String COLORS = "white orange magenta light_blue yellow lime pink gray light_gray cyan purple blue brown green red black";
    private static final String COLORED = "wool carpet bed banner dye terracotta glazed_terracotta";
    private static final String WOODS = "oak spruce birch jungle acacia dark_oak mangrove cherry pale_oak";
    private static final String ITEMS = """
            air emerald wheat potato carrot beetroot bread pumpkin pumpkin_pie apple melon cookie cake suspicious_stew
            golden_carrot glistering_melon_slice string coal cod salmon cooked_cod cooked_salmon cod_bucket tropical_fish
            pufferfish campfire fishing_rod shears painting stick arrow gravel flint bow feather crossbow tripwire_hook
            tipped_arrow paper bookshelf book enchanted_book lantern ink_sac glass writable_book clock compass name_tag map
            filled_map glass_pane item_frame globe_banner_pattern rotten_flesh redstone gold_ingot lapis_lazuli rabbit_foot
            glowstone turtle_scute glass_bottle ender_pearl nether_wart experience_bottle iron_ingot iron_helmet
            iron_chestplate iron_leggings iron_boots lava_bucket chainmail_helmet chainmail_chestplate chainmail_leggings
            chainmail_boots diamond shield bell diamond_helmet diamond_chestplate diamond_leggings diamond_boots iron_axe
            iron_sword iron_shovel iron_pickaxe diamond_axe diamond_sword diamond_hoe diamond_shovel diamond_pickaxe stone_axe
            stone_shovel stone_pickaxe stone_hoe chicken porkchop rabbit rabbit_stew cooked_porkchop cooked_chicken mutton
            beef dried_kelp_block sweet_berries leather leather_helmet leather_chestplate leather_leggings leather_boots
            rabbit_hide leather_horse_armor saddle clay_ball brick stone chiseled_stone_bricks granite andesite diorite
            polished_granite polished_andesite polished_diorite dripstone_block quartz quartz_block quartz_pillar terracotta
            sea_pickle slime_ball nautilus_shell fern sugar_cane kelp cactus dandelion poppy blue_orchid allium azure_bluet
            red_tulip orange_tulip white_tulip pink_tulip oxeye_daisy cornflower lily_of_the_valley wheat_seeds
            beetroot_seeds pumpkin_seeds melon_seeds brain_coral_block bubble_coral_block fire_coral_block horn_coral_block
            tube_coral_block vine brown_mushroom red_mushroom lily_pad small_dripleaf sand red_sand pointed_dripstone
            rooted_dirt moss_block pale_moss_block pale_hanging_moss open_eyeblossom firefly_bush cactus_flower wildflowers
            leaf_litter water_bucket milk_bucket fermented_spider_eye baked_potato hay_block packed_ice blue_ice gunpowder
            podzol potion tropical_fish_bucket pufferfish_bucket mangrove_propagule""";

    /**
     * The registry holds only the ids built by itemIds, so containsKey is false for every other
     * item, unlike Minecraft, whose item registry holds every item the game registers.
     */
    public static final Registry ITEM = new Registry(itemIds());

    private BuiltInRegistries() {
    }

    private static Set<Identifier> itemIds() {
        Set<Identifier> ids = new HashSet<>();
        for (String item : ITEMS.split("\\s+")) {
            ids.add(Identifier.parse(item));
        }
        for (String color : COLORS.split(" ")) {
            for (String item : COLORED.split(" ")) {
                ids.add(Identifier.parse(color + "_" + item));
            }
        }
        for (String wood : WOODS.split(" ")) {
            ids.add(Identifier.parse(wood + "_boat"));
            ids.add(Identifier.parse(wood + "_log"));
            if (!wood.equals("mangrove")) {
                ids.add(Identifier.parse(wood + "_sapling"));
            }
        }
        return Set.copyOf(ids);
    }
}
