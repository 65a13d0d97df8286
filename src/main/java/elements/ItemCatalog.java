/*
 * Holds a fixed catalog of game items and maps an integer item id to its name, stat value, icon
 * grid cell and position within its group. Ids fall into six categories by inclusive ranges in
 * idBounds: weapons, armor, helmets, rings, potions and misc items. Each lookup first finds the
 * id's range, then subtracts that range's lower bound to get a row index. Weapon, armor and helmet
 * entries are built from separate name, stat and description arrays during field initialization,
 * while ring, potion and misc entries are filled in the constructor. The static icon and group
 * methods need no instance; the name and value methods read instance arrays.
 */
package elements;

public final class ItemCatalog {
    /**
     * Pairs of inclusive lower and upper bounds, in the order weapons, armor, helmets, rings,
     * potions, misc, so index 2k is the low end and 2k+1 the high end of category k. Every method
     * here reads its ranges only from this array, so editing a pair moves all lookups for that
     * category. The matching entries array must then have upper - lower + 1 rows; for example,
     * 60..64 needs five potion entries.
     */
    public static int[] idBounds = {10, 13, 30, 33, 40, 43, 50, 53, 60, 64, 70, 78};

    public String[] weaponNames = {"铁制长剑", "铁制武士刀", "铁制巨剑", "钢制长剑"};
    private String[] weaponDescriptions = {"一把饱经风霜的剑却相当实用的剑，裹着简单的皮革捆带，没有任何装饰。", "这种简单致命的兵刃是从西方传入阿尔比恩的。", "这种大剑也许比其他任何武器都能衬托出英雄战士的威猛。", "一把精致打造的剑，闪耀着传统的阿尔比恩的文字和符号。"};
    /**
     * Each row is {item id, stat value}. Lookups pick the row by itemId - 10 and read only column
     * 1, so rows must stay in id order; id 12 gives row 2 and value 40.
     */
    public int[][] weaponStats = {{10, 10}, {11, 20}, {12, 40}, {13, 70}};
    private String[] statLabels = {"攻击力：", "防御力："};
    /**
     * Each entry is {name, label + value + separator + description}, so id 11 gives text
     * containing the value 20. Instance initializers run top to bottom, and Java rejects forward
     * references by simple name here, so the name, stat, label and description arrays must stay
     * declared above this one.
     */
    public String[][] weaponEntries = {
        {weaponNames[0], statLabels[0] + weaponStats[0][1] + "，" + weaponDescriptions[0]},
        {weaponNames[1], statLabels[0] + weaponStats[1][1] + "，" + weaponDescriptions[1]},
        {weaponNames[2], statLabels[0] + weaponStats[2][1] + "，" + weaponDescriptions[2]},
        {weaponNames[3], statLabels[0] + weaponStats[3][1] + "，" + weaponDescriptions[3]}
    };

    private String[] armorNames = {"村民上衣", "光明村民上衣", "皮护甲", "光明皮护甲"};
    private String[] armorDescriptions = {"还算结实的上衣。", "浅黄色的上衣。", "优质的皮，防御力不如铁甲。", "防御性能非常好的护甲。"};
    public int[][] armorStats = {{30, 10}, {31, 30}, {32, 50}, {33, 80}};
    /**
     * Uses statLabels[1] rather than the label the weapons use; helmetEntries follow the same
     * pattern.
     */
    public String[][] armorEntries = {
        {armorNames[0], statLabels[1] + armorStats[0][1] + "，" + armorDescriptions[0]},
        {armorNames[1], statLabels[1] + armorStats[1][1] + "，" + armorDescriptions[1]},
        {armorNames[2], statLabels[1] + armorStats[2][1] + "，" + armorDescriptions[2]},
        {armorNames[3], statLabels[1] + armorStats[3][1] + "，" + armorDescriptions[3]}
    };

    private String[] helmetNames = {"村民裹头", "光明村民裹头", "皮制头盔", "光明皮制头盔"};
    private String[] helmetDescriptions = {"透风的裹头，防御性能极差，但是夏天带着它不会感到闷热。", "比较结实的裹头，透气性能不好。", "皮制的头盔，拥有一定的防御力，能够遮雨。", "制作精良的头盔，头盔两侧的羽毛凸显出主人的身份的崇高。"};
    public int[][] helmetStats = {{40, 5}, {41, 20}, {42, 40}, {43, 60}};
    public String[][] helmetEntries = {
        {helmetNames[0], statLabels[1] + helmetStats[0][1] + "，" + helmetDescriptions[0]},
        {helmetNames[1], statLabels[1] + helmetStats[1][1] + "，" + helmetDescriptions[1]},
        {helmetNames[2], statLabels[1] + helmetStats[2][1] + "，" + helmetDescriptions[2]},
        {helmetNames[3], statLabels[1] + helmetStats[3][1] + "，" + helmetDescriptions[3]}
    };

    public String[][] ringEntries;
    public String[][] potionEntries;
    public String[][] miscEntries;
    public int[] prices;

    /**
     * Ring, potion and misc entries carry only fixed text with no separate stat array, which is
     * why getValue returns 0 for them.
     */
    public ItemCatalog() {
        ringEntries = new String[][]{
            {"晶玉戒指", "紫色的晶玉，人见人爱。属性：增加10点攻击力。"},
            {"翡翠戒指", "翠绿色的翡翠，晶莹剔透。属性：增加10点防御力"},
            {"红宝石项链", "鲜红色的宝石项链，吸引众人的眼球。属性：增加20点魔法值。"},
            {"蓝水晶耳环", "深蓝色的耳环，散发出凉凉的气息，夏天的必备品。属性：魔法消耗减半。"}
        };
        potionEntries = new String[][]{
            {"生命药剂", "能够恢复大量的生命。属性：恢复100点生命值。"},
            {"精神力药剂", "能够恢复大量的精神力。属性：恢复100点魔法值。"},
            {"复活药剂", "死亡并不代表结束，有了这个就能够起死回生。属性：复活生命。"},
            {"苹果", "一天一个苹果，健康常伴你我。属性：恢复10点生命值。"},
            {"梨", "一天一个梨，营养全来齐。属性：恢复10点魔法值。"}
        };
        miscEntries = new String[][]{
            {"记名牌", "空的记名牌。"},
            {"写上名字的记名牌", "已经写上名字的记名牌，可以拿着这个去向父亲换取1金币。"},
            {"小布偶", "背后有蓝布的布偶。"},
            {"巧克力", "非常香甜的巧克力，泰瑞莎一定会非常喜欢的。"},
            {"小木盒", "封闭的小木盒。"},
            {"蜘蛛的脚", "蜘蛛的脚。"},
            {"古代石板", "刻着一些奇怪文字的石板。"},
            {"上古水晶", "一个神秘的水晶，里面蕴含着神秘的力量。"},
            {"蜘蛛的头", "蜘蛛的头。"}
        };

        prices = new int[]{
            1000, 5000, 11000, 23000, 30000,
            1000, 5000, 11000, 23000, 30000,
            1000, 5000, 11000, 23000, 30000,
            1500, 7000, 16000, 27000, 35000,
            1500, 7000, 16000, 27000, 35000,
            1500, 7000, 16000, 27000, 35000,
            10000, 7000, 15000,
            15000, 40000, 40000,
            8000, 2000
        };
    }

    private int getWeaponValue(int itemId) {
        // Precondition: itemId lies in 10..13. getValue checks this before calling, and any other
        // id would index outside weaponStats.
        return weaponStats[itemId - idBounds[0]][1];
    }

    private int getArmorValue(int itemId) {
        return armorStats[itemId - idBounds[2]][1];
    }

    private int getHelmetValue(int itemId) {
        return helmetStats[itemId - idBounds[4]][1];
    }

    /**
     * Returns the column of the item's icon in a grid whose row comes from iconY. Categories that
     * share a row sit side by side, so armor and rings add 4 to land after the four weapons or
     * helmets. For example, armor id 32 gives 2 + 4 = 6, and with iconY returning 0 the icon is
     * cell (6, 0). Unknown ids return -1.
     */
    public static int iconX(int itemId) {
        if (itemId >= idBounds[0] && itemId <= idBounds[1]) {
            return itemId - idBounds[0];
        }
        if (itemId >= idBounds[2] && itemId <= idBounds[3]) {
            return (itemId - idBounds[2]) + 4;
        }
        if (itemId >= idBounds[4] && itemId <= idBounds[5]) {
            return itemId - idBounds[4];
        }
        if (itemId >= idBounds[6] && itemId <= idBounds[7]) {
            return (itemId - idBounds[6]) + 4;
        }
        if (itemId >= idBounds[8] && itemId <= idBounds[9]) {
            return itemId - idBounds[8];
        }
        // The upper bound is exclusive here so that id 78 falls through to the case below instead
        // of taking column 8.
        if (itemId >= idBounds[10] && itemId < idBounds[11]) {
            return itemId - idBounds[10];
        }
        // Id 78 maps to slot 5 instead of 8, matching iconY, which puts it in category 2
        // with the potions.
        if (itemId == idBounds[11]) {
            return 5;
        }
        return -1;
    }

    /**
     * Category numbers run 0 for weapons and armor, 1 for helmets and rings, 2 for potions and id
     * 78, 3 for the other misc items, and -1 for unknown ids. These groupings must stay consistent
     * with the offsets used in iconX.
     */
    public static int iconY(int itemId) {
        if ((itemId >= idBounds[0] && itemId <= idBounds[1]) || (itemId >= idBounds[2] && itemId <= idBounds[3])) {
            return 0;
        }
        if ((itemId >= idBounds[4] && itemId <= idBounds[5]) || (itemId >= idBounds[6] && itemId <= idBounds[7])) {
            return 1;
        }
        if (itemId >= idBounds[8] && itemId <= idBounds[9]) {
            return 2;
        }
        if (itemId >= idBounds[10] && itemId < idBounds[11]) {
            return 3;
        }
        if (itemId == idBounds[11]) {
            return 2;
        }
        return -1;
    }

    /**
     * Unlike iconX, this gives the plain position inside each item's own group, so id 78
     * yields 8 and ring id 52 yields 2.
     */
    public static int getGroupIndex(int itemId) {
        if (itemId >= idBounds[0] && itemId <= idBounds[1]) {
            return itemId - idBounds[0];
        }
        if (itemId >= idBounds[2] && itemId <= idBounds[3]) {
            return itemId - idBounds[2];
        }
        if (itemId >= idBounds[4] && itemId <= idBounds[5]) {
            return itemId - idBounds[4];
        }
        if (itemId >= idBounds[6] && itemId <= idBounds[7]) {
            return itemId - idBounds[6];
        }
        if (itemId >= idBounds[8] && itemId <= idBounds[9]) {
            return itemId - idBounds[8];
        }
        // This range includes 78, unlike in the icon methods, so misc ids 70..78 give 0..8, one
        // per miscEntries row.
        if (itemId >= idBounds[10] && itemId <= idBounds[11]) {
            return itemId - idBounds[10];
        }
        return -1;
    }

    /**
     * Only weapons, armor and helmets have a stat value; rings, potions, misc and unknown ids all
     * return 0. For example, helmet id 41 reads helmetStats[1][1], which is 20.
     */
    public final int getValue(int itemId) {
        if (itemId >= idBounds[0] && itemId <= idBounds[1]) {
            return getWeaponValue(itemId);
        } else if (itemId >= idBounds[2] && itemId <= idBounds[3]) {
            return getArmorValue(itemId);
        } else if (itemId >= idBounds[4] && itemId <= idBounds[5]) {
            return getHelmetValue(itemId);
        } else {
            return 0;
        }
    }

    /**
     * Checks the six ranges in order and returns column 0 of the matching entries row. Ids in gaps
     * such as 14..29, or outside every range, return an empty string. For example, id 78 gives
     * miscEntries[8][0].
     */
    public final String itemName(int itemId) {
        if (itemId >= idBounds[0] && itemId <= idBounds[1]) {
            return weaponEntries[itemId - idBounds[0]][0];
        } else if (itemId >= idBounds[2] && itemId <= idBounds[3]) {
            return armorEntries[itemId - idBounds[2]][0];
        } else if (itemId >= idBounds[4] && itemId <= idBounds[5]) {
            return helmetEntries[itemId - idBounds[4]][0];
        } else if (itemId >= idBounds[6] && itemId <= idBounds[7]) {
            return ringEntries[itemId - idBounds[6]][0];
        } else if (itemId >= idBounds[8] && itemId <= idBounds[9]) {
            return potionEntries[itemId - idBounds[8]][0];
        } else if (itemId >= idBounds[10] && itemId <= idBounds[11]) {
            return miscEntries[itemId - idBounds[10]][0];
        } else {
            return "";
        }
    }
}
