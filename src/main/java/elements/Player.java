/*
 * Holds the hero's progress as static fields shared by the whole program, changed through static
 * methods. reset clears progress and creates the equipment arrays, and resetStats then rebuilds
 * hp, mana, the exp threshold and attack from level. recalcAttack reads equipSlots, so reset must
 * run before it. gainExp raises stats in steps that match those formulas, and scaleExp sizes an
 * exp reward by the level gap.
 */
package elements;

import game.GameScreen;

public final class Player {

    public static int level = 1;
    public static int hp = 50;
    public static int mana = 50;
    public static int attack = 10;
    public static int defense = 10;
    public static int gold = 0;
    public static int money = 0;
    public static int maxHp = 50;
    public static int maxMana = 50;
    public static int exp = 0;
    /**
     * Entry level - 1 is the total exp needed to leave that level; exp is not reduced on level-up,
     * so leaving level 2 needs 100 in total, not 100 more.
     */
    public static int[] expTable = {
        50,
        100,
        200,
        400,
        700,
        1100,
        1600,
        2200,
        2900,
        3700,
        4600,
        5600,
        6600,
        7800,
        9100,
        10500,
        12000,
        13600,
        15300,
        17100,
        20000,
        22000,
        24500,
        26500,
        29000,
        31500,
        33500,
        36000,
        38000,
        40500,
        42500,
        45000,
        47000,
        49500,
        51500,
        54000,
        56000,
        58500,
        60500,
        63000,
        65500,
        67500,
        70000,
        72000,
        74500
    };

    /**
     * Reads expTable, so it must stay declared after it: static fields initialise in textual
     * order, and an earlier placement would read null.
     */
    public static int nextExp = expTable[level - 1];
    public static int damageTaken = 0;
    public static int manaSpent = 0;
    public static int damageDealt = 0;
    public static int targetHp = 0;
    public static int invincibleTicks = 0;
    /**
     * Attack and defense without the temporary bonus (kept by recalcAttack, gainExp and HudOverlay.grantBonus).
     */
    public static int equipAttack = 10;
    public static int equipDefense = 10;
    public static int bonusPoints = 0;

    public static int coins = 0;
    public static int items = 0;
    public static int lives = 0;
    public static boolean leveledUp = false;

    public static int[] equipSlots = null;
    public static int[] equipStats = {
        0,
        0,
        0,
        0
    };
    public static int turns = 0;
    public static int round = 0;

    public static int boastState = 0;

    public static int combo = 0;

    public static int moneyGained = 0;
    public static boolean stageCleared = false;

    /**
     * Leaves hp, mana, their maxima, attack and defense untouched; resetStats rebuilds those from
     * level and the new equipSlots.
     */
    public static void reset() {
        level = 1;
        exp = 0;
        gold = 0;
        combo = 0;
        money = 0;
        damageTaken = 0;
        turns = 0;
        round = 0;
        equipSlots = new int[]{
            -1, -1, -1, -1, 0, -2, -2
        };
        equipStats = new int[]{
            0, 0, 0, 0
        };
    }

    public static void resetStats() {
        // Level 3 gives 50 + 2 * 5 = 60 for both maxima, the same value gainExp reaches by adding
        // 5 per level.
        maxHp = 50 + (level - 1) * 5;
        hp = maxHp;
        maxMana = 50 + (level - 1) * 5;
        mana = maxMana;
        nextExp = expTable[level - 1];
        recalcAttack();
    }

    public static final void gainExp(int amount) {
        exp += amount;
        // At most one level is gained per call, even if amount spans several thresholds. Example
        // at level 1: gainExp(60) makes exp 60, which reaches 50, so level becomes 2, nextExp 100
        // and maxHp 55.
        if (exp >= nextExp) {
            level++;
            // Past 40 the level is held at 40 and exp is pinned to expTable[39], 63000, so no
            // further stat gains occur.
            if (level > 40) {
                level = 40;
                nextExp = expTable[level - 1];
                exp = nextExp;
            } else {
                nextExp = expTable[level - 1];
                maxHp += 5;
                hp = maxHp;
                maxMana += 5;
                mana = maxMana;
                attack += 3;
                defense += 3;
                equipAttack += 3;
                equipDefense += 3;
                leveledUp = true;
            }
        }
    }

    public static final void recalcAttack() {
        // Base 10 plus 3 per level plus the catalog value of slot 0; defense adds slots 1 and 2
        // instead. Level 5 gives a base of 22 before equipment.
        attack = 10 + (level - 1) * 3 + GameScreen.catalog.getValue(equipSlots[0]);
        defense = 10 + (level - 1) * 3 + GameScreen.catalog.getValue(equipSlots[1]) + GameScreen.catalog.getValue(equipSlots[2]);
        // Slot 3 holding 50 adds a flat 10 to attack, 51 adds 10 to defense, and any other value
        // adds nothing.
        if (equipSlots[3] == 50) {
            attack += 10;
        } else if (equipSlots[3] == 51) {
            defense += 10;
        }
        equipAttack = attack;
        equipDefense = defense;
    }

    /**
     * Money saturates at 999999.
     */
    public static final void addMoney(int amount) {
        money += amount;
        if (money >= 999999) {
            money = 999999;
        }
    }

    public static final void addGold(int amount) {
        gold += amount;
        // Clamped only from below, at zero; unlike addMoney there is no upper limit.
        if (gold <= 0) {
            gold = 0;
        }
    }

    public static final void spendMana(int amount) {
        // Records only the latest amount, not a running total.
        manaSpent = amount;
        mana -= manaSpent;
    }

    public static final void heal(int amount) {
        hp += amount;
        if (hp >= maxHp) {
            hp = maxHp;
        }
    }

    public static final void restoreMana(int amount) {
        mana += amount;
        if (mana >= maxMana) {
            mana = maxMana;
        }
    }

    public static final void recalcMaxStats() {
        // Each point in equipStats[2] or equipStats[3] adds 10 to max hp or max mana, and hp and
        // mana are refilled to the new maxima.
        maxHp = 50 + (level - 1) * 5 + equipStats[2] * 10;
        hp = maxHp;
        maxMana = 50 + (level - 1) * 5 + equipStats[3] * 10;
        mana = maxMana;
    }

    /**
     * Full reward while heroLevel is below enemyLevel, then falloff. Example: reward 20, enemyLevel 5
     * gives heroLevel 0-4 -> 20, heroLevel 5-7 -> 10, heroLevel 8-9 -> 5, and 1 beyond that.
     */
    public static int scaleExp(int reward, int heroLevel, int enemyLevel) {
        int result;
        if (heroLevel < enemyLevel) {
            result = reward;
        } else if (heroLevel == enemyLevel || heroLevel == enemyLevel + 1 || heroLevel == enemyLevel + 2) {
            result = reward / 2;
        } else if (heroLevel == enemyLevel + 3 || heroLevel == enemyLevel + 4) {
            result = reward / 4;
        } else {
            result = 1;
        }
        return result;
    }

    public static int difference(int fullHp, int currentHp, int damage) {
        return currentHp - damage;
    }

}
