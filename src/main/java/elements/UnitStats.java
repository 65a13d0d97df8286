package elements;

/**
 * Per-type stat table, filled from a fixed id switch. An id with no case keeps the constructor
 * defaults: typeId 0, rank 1, every other field 0.
 */
public final class UnitStats {

    public int typeId;
    public int rank;
    public int price;
    public int basePrice;
    public int range;
    public int damage;
    public int cooldown;
    public int buildTime;

    /**
     * Defaults are set before setup() so an unknown id still leaves a fully defined object.
     */
    public UnitStats(int id) {
        typeId = 0;
        rank = 1;
        price = 0;
        basePrice = 0;
        range = 0;
        damage = 0;
        cooldown = 0;
        buildTime = 0;
        setup(id);
    }

    /**
     * Ids 199 to 203 have zero cooldown and buildTime. Ids 100 to 114 have nonzero values for
     * both. Every case copies price into basePrice, so basePrice keeps the table price even if
     * price is changed later.
     */
    private void setup(int id) {
        switch (id) {
            case 200:
                typeId = 200;
                rank = 10;
                price = 2500;
                // basePrice must be assigned after price. Reordering these two lines would store
                // 0.
                basePrice = price;
                range = 75;
                damage = 50;
                cooldown = 0;
                buildTime = 0;
                break;
            case 201:
                typeId = 201;
                rank = 40;
                price = 12500;
                basePrice = price;
                range = 300;
                damage = 125;
                cooldown = 0;
                buildTime = 0;
                break;
            case 202:
                typeId = 202;
                rank = 28;
                price = 3320;
                basePrice = price;
                range = 100;
                damage = 80;
                cooldown = 0;
                buildTime = 0;
                break;
            case 203:
                typeId = 203;
                rank = 40;
                price = 5000;
                basePrice = price;
                range = 150;
                damage = 100;
                cooldown = 0;
                buildTime = 0;
                break;
            case 199:
                typeId = 199;
                rank = 1;
                price = 80;
                basePrice = price;
                range = 0;
                damage = 8;
                cooldown = 0;
                buildTime = 0;
                break;
            case 100:
                typeId = 100;
                rank = 2;
                price = 50;
                basePrice = price;
                range = 11;
                damage = 14;
                cooldown = 10;
                buildTime = 21;
                break;
            case 101:
                typeId = 101;
                rank = 4;
                price = 90;
                basePrice = price;
                range = 17;
                damage = 15;
                cooldown = 10;
                buildTime = 24;
                break;
            case 102:
                typeId = 102;
                rank = 6;
                price = 140;
                basePrice = price;
                range = 25;
                damage = 20;
                cooldown = 14;
                buildTime = 30;
                break;
            case 103:
                typeId = 103;
                rank = 8;
                price = 200;
                basePrice = price;
                range = 44;
                damage = 22;
                cooldown = 16;
                buildTime = 35;
                break;
            case 104:
                typeId = 104;
                rank = 12;
                price = 220;
                basePrice = price;
                range = 50;
                damage = 25;
                cooldown = 26;
                buildTime = 40;
                break;
            case 105:
                typeId = 105;
                rank = 14;
                price = 276;
                basePrice = price;
                range = 58;
                damage = 30;
                cooldown = 30;
                buildTime = 52;
                break;
            case 106:
                typeId = 106;
                rank = 18;
                price = 260;
                basePrice = price;
                range = 71;
                damage = 35;
                cooldown = 32;
                buildTime = 60;
                break;
            case 107:
                typeId = 107;
                rank = 22;
                price = 324;
                basePrice = price;
                range = 74;
                damage = 45;
                cooldown = 40;
                buildTime = 75;
                break;
            case 108:
                typeId = 108;
                rank = 24;
                price = 380;
                basePrice = price;
                range = 92;
                damage = 64;
                cooldown = 35;
                buildTime = 110;
                break;
            case 109:
                typeId = 109;
                rank = 26;
                price = 420;
                basePrice = price;
                range = 114;
                damage = 60;
                cooldown = 40;
                buildTime = 100;
                break;
            case 110:
                typeId = 110;
                rank = 28;
                price = 460;
                basePrice = price;
                range = 132;
                damage = 76;
                cooldown = 44;
                buildTime = 115;
                break;
            case 111:
                typeId = 111;
                rank = 30;
                price = 500;
                basePrice = price;
                range = 150;
                damage = 76;
                cooldown = 56;
                buildTime = 130;
                break;
            case 112:
                typeId = 112;
                rank = 32;
                price = 600;
                basePrice = price;
                range = 176;
                damage = 80;
                cooldown = 60;
                buildTime = 140;
                break;
            case 113:
                typeId = 113;
                rank = 34;
                price = 700;
                basePrice = price;
                range = 196;
                damage = 86;
                cooldown = 65;
                buildTime = 160;
                break;
            case 114:
                typeId = 114;
                rank = 37;
                price = 800;
                basePrice = price;
                range = 204;
                damage = 88;
                cooldown = 72;
                buildTime = 180;
                // No default case, so an unmatched id leaves the defaults in place.
                break;
        }
    }
}
