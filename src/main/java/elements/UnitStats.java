/*
 * Builds a stat record from a numeric type id: the constructor writes defaults and then calls
 * setup, whose switch overwrites every field for a known id. The fields are public, so callers
 * read and change them directly.
 */
package elements;

/**
 * Per-type stat table, filled from a fixed id switch. An id with no case keeps the constructor
 * defaults: typeId 0, level 1, every other field 0.
 */
public final class UnitStats {

    public int typeId;
    public int level;
    public int hp;
    public int maxHp;
    public int attack;
    public int defense;
    public int exp;
    public int money;

    public UnitStats(int id) {
        typeId = 0;
        level = 1;
        hp = 0;
        maxHp = 0;
        attack = 0;
        defense = 0;
        exp = 0;
        money = 0;
        // Must stay last, so the table values replace the defaults above.
        setup(id);
    }

    /**
     * Ids 199 to 203 have zero exp and money. Ids 100 to 114 have nonzero values for
     * both. Every case copies hp into maxHp, so maxHp keeps the table hp even if
     * hp is changed later.
     */
    private void setup(int id) {
        // Only ids 100 to 114 and 199 to 203 have cases, 20 in all.
        switch (id) {
            // 200 at level 10 has 2500 hp, five times the 500 of 111 at level 30.
            case 200:
                typeId = 200;
                level = 10;
                hp = 2500;
                // maxHp must be assigned after hp. Reordering these two lines would store
                // 0.
                maxHp = hp;
                attack = 75;
                defense = 50;
                exp = 0;
                money = 0;
                break;
            case 201:
                // 201 and 203 sit at level 40, the highest level Player.gainExp allows.
                typeId = 201;
                level = 40;
                hp = 12500;
                maxHp = hp;
                attack = 300;
                defense = 125;
                exp = 0;
                money = 0;
                break;
            // 202 shares level 28 with 110 but has 3320 hp against 460.
            case 202:
                typeId = 202;
                level = 28;
                hp = 3320;
                maxHp = hp;
                attack = 100;
                defense = 80;
                exp = 0;
                money = 0;
                break;
            case 203:
                typeId = 203;
                level = 40;
                hp = 5000;
                maxHp = hp;
                attack = 150;
                defense = 100;
                exp = 0;
                money = 0;
                break;
            // 199 is the only case with attack 0.
            case 199:
                typeId = 199;
                level = 1;
                hp = 80;
                maxHp = hp;
                attack = 0;
                defense = 8;
                exp = 0;
                money = 0;
                break;
            // Ids 100 to 114 rise in level from 2 to 37, but exp and money do not rise strictly
            // with level: 108 gives 35 exp after 107's 40, and 109 gives 100 money after 108's
            // 110.
            case 100:
                typeId = 100;
                level = 2;
                hp = 50;
                maxHp = hp;
                attack = 11;
                defense = 14;
                // With Player.scaleExp at enemy level 2, a hero below level 2 gets all 10, levels
                // 2 to 4 get 5, levels 5 and 6 get 2 by integer division, and higher levels get 1.
                exp = 10;
                money = 21;
                break;
            case 101:
                typeId = 101;
                level = 4;
                hp = 90;
                maxHp = hp;
                attack = 17;
                defense = 15;
                exp = 10;
                money = 24;
                break;
            case 102:
                typeId = 102;
                level = 6;
                hp = 140;
                maxHp = hp;
                attack = 25;
                defense = 20;
                exp = 14;
                money = 30;
                break;
            case 103:
                typeId = 103;
                level = 8;
                hp = 200;
                maxHp = hp;
                attack = 44;
                defense = 22;
                exp = 16;
                money = 35;
                break;
            case 104:
                typeId = 104;
                level = 12;
                hp = 220;
                maxHp = hp;
                attack = 50;
                defense = 25;
                // Through scaleExp, a level 11 hero gets the full 26, while a level 12 hero gets
                // half, 13.
                exp = 26;
                money = 40;
                break;
            case 105:
                typeId = 105;
                level = 14;
                hp = 276;
                maxHp = hp;
                attack = 58;
                defense = 30;
                exp = 30;
                money = 52;
                break;
            case 106:
                typeId = 106;
                level = 18;
                // hp does not rise with level here: 106 at level 18 has 260, below 105's 276 at
                // level 14.
                hp = 260;
                maxHp = hp;
                attack = 71;
                defense = 35;
                exp = 32;
                money = 60;
                break;
            case 107:
                typeId = 107;
                level = 22;
                hp = 324;
                maxHp = hp;
                attack = 74;
                defense = 45;
                exp = 40;
                money = 75;
                break;
            case 108:
                typeId = 108;
                level = 24;
                hp = 380;
                maxHp = hp;
                attack = 92;
                defense = 64;
                exp = 35;
                money = 110;
                break;
            case 109:
                typeId = 109;
                level = 26;
                hp = 420;
                maxHp = hp;
                attack = 114;
                defense = 60;
                exp = 40;
                money = 100;
                break;
            case 110:
                typeId = 110;
                level = 28;
                hp = 460;
                maxHp = hp;
                attack = 132;
                defense = 76;
                exp = 44;
                money = 115;
                break;
            case 111:
                typeId = 111;
                level = 30;
                hp = 500;
                maxHp = hp;
                attack = 150;
                defense = 76;
                // 111 pays 56 exp, a jump of 12 over 110's 44.
                exp = 56;
                money = 130;
                break;
            case 112:
                typeId = 112;
                level = 32;
                hp = 600;
                maxHp = hp;
                attack = 176;
                defense = 80;
                exp = 60;
                money = 140;
                break;
            case 113:
                typeId = 113;
                level = 34;
                hp = 700;
                maxHp = hp;
                attack = 196;
                defense = 86;
                exp = 65;
                money = 160;
                break;
            case 114:
                typeId = 114;
                level = 37;
                hp = 800;
                maxHp = hp;
                // 114 has the largest attack among ids 100 to 114, 204, and the highest money,
                // 180.
                attack = 204;
                defense = 88;
                exp = 72;
                money = 180;
                break;
        }
    }
}
