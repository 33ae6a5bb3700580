/*
 * Plays each job of the game on the one MIDlet that Harness starts: it steps frames, sends keys
 * through the canvas and checks the game's fields and menu labels. The methods run in name order,
 * and most begin from mainMenu() or play(level) so that they do not rest on the state the one
 * before left. test12 must come last, because choosing EXIT ends the game thread that every other
 * test steps.
 */
package UnderWorld;

import static UnderWorld.Harness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.PatrolEnemy;

/** One test for each job of the game, played through keys and frames; exit ends the MIDlet last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * start() returns at once when a game already exists, so this class and RulesTest share one
     * MIDlet in the same JVM.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    /**
     * Each menu line keeps its possible labels in menuText[i], and menuItemData[i][2] picks the
     * one shown; toggling difficulty, for example, turns "NORMAL" into "HARD".
     */
    static String[] items() {
        String[] items = new String[canvas.menuText.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = canvas.menuText[i][canvas.menuItemData[i][2]];
        }
        return items;
    }

    /**
     * Walks the first monsterCount entries of monsterIndices and keeps the smallest posX, the
     * earlier one on a tie; it needs at least one live monster.
     */
    static PatrolEnemy leftmostMonster() {
        PatrolEnemy enemy = game.monsterSlots[game.monsterIndices[0]];
        for (int i = 1; i < game.monsterCount; i++) {
            PatrolEnemy other = game.monsterSlots[game.monsterIndices[i]];
            enemy = other.posX < enemy.posX ? other : enemy;
        }
        return enemy;
    }

    @Test
    public void test01StartUpLeadsToTheMainMenu() {
        // Sets the state back to 50 so that the intro plays again from its first splash, even
        // though start() has already run the loop past it.
        game.stateStep = 50;
        for (int splash = 0; splash < 2; splash++) {
            frame();
            assertNull("splash image drawn", canvas.pendingImage);
            frames(120);
            // The state after each splash's 120 frames is 51 for the first and 53 for the second.
            assertEquals(51 + 2 * splash, game.stateStep);
            frame();
        }
        frame();
        assertEquals(55, game.stateStep);
        frames(5);
        // A key press after the last intro state brings up the main menu (state 72, screenState 0)
        // within three frames.
        press(RIGHT);
        until(72, 3);
        assertEquals(0, canvas.screenState);
        assertArrayEquals(new String[] {"NEW GAME", "NORMAL", "MUSIC ON", "SOUND ON", "HELP", "ABOUT", "EXIT"}, items());
    }

    @Test
    public void test02SettingsChangeAndAreSaved() throws Exception {
        // With selectedLevel at 0 the first item reads NEW GAME rather than CONTINUE, so the rows
        // below keep the positions this test counts.
        game.selectedLevel = 0;
        mainMenu();
        press(DOWN);
        press(FIRE);
        // FIRE on the difficulty row cycles it from 1 to 2.
        assertEquals(2, game.difficulty);
        press(DOWN);
        press(FIRE);
        assertEquals(0, game.musicOn);
        press(DOWN);
        press(FIRE);
        assertEquals(0, game.soundOn);
        assertArrayEquals(new String[] {"NEW GAME", "HARD", "MUSIC OFF", "SOUND OFF", "HELP", "ABOUT", "EXIT"}, items());
        game.saveSettings();
        // The record holds one byte each for music, sound, level and difficulty, so music off,
        // sound off, level 0 and hard give {0, 0, 0, 2}.
        assertArrayEquals(new byte[] {0, 0, 0, 2}, savedSettings());
        // The fields are cleared before loadConfig() so that the asserts below can only pass if it
        // reads the stored values back.
        game.difficulty = 0;
        game.musicOn = game.soundOn = 1;
        game.loadConfig();
        assertEquals(2, game.difficulty);
        assertEquals(0, game.musicOn);
        assertEquals(0, game.soundOn);
        // Restores the fields in memory only; the record still holds {0, 0, 0, 2} until a later
        // save overwrites it.
        game.difficulty = game.musicOn = game.soundOn = 1;
    }

    @Test
    public void test03HelpAndAboutScrollAndReturn() {
        game.selectedLevel = 0;
        mainMenu();
        // Four DOWN presses from the top reach HELP, the fifth item, which opens screenState 6.
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(6, canvas.screenState);
        frames(30);
        assertTrue(canvas.scrolling);
        assertTrue(canvas.scrollLineIndex > 0);
        press(FIRE);
        assertEquals(0, canvas.screenState);
        assertEquals(3, canvas.menuMode);
        // The selection is back on the first row after returning, so five DOWN presses reach
        // ABOUT; its screen 7 returns to the menu on its own within the loop's 500 frames.
        press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(7, canvas.screenState);
        for (int i = 0; i < 500 && canvas.screenState == 7; i++) {
            frame();
        }
        assertEquals(0, canvas.screenState);
        assertEquals("NEW GAME", items()[0]);
    }

    @Test
    public void test04NewGameLoadsLevelZeroAndThePlayerMoves() {
        game.selectedLevel = 0;
        game.spawnTimer = 0;
        mainMenu();
        press(FIRE);
        // Loading level 0 gives 9 monsters and 48 pickups, with the player starting near the
        // top-left and falling until playerState is 0 at y 280.
        until(102, 10);
        assertEquals(0, game.levelNumber);
        assertEquals(9, game.monsterCount);
        assertEquals(48, game.pickupCount);
        assertTrue(game.playerX < 8 && game.playerY < 40);
        while (game.playerState != 0) {
            frame();
        }
        assertEquals(280, game.playerY);
        frames(12);
        int x = game.playerX;
        // Four held frames and the release frame move the player 12 pixels.
        press(RIGHT, 4);
        assertEquals(x + 12, game.playerX);
        canvas.keyPressed(RIGHT);
        frame();
        // Holding RIGHT past the first frame moves into playerState 4, in which three frames add
        // 18 pixels, 6 a frame.
        assertEquals(4, game.playerState);
        x = game.playerX;
        frames(3);
        assertEquals(x + 18, game.playerX);
        canvas.keyReleased(RIGHT);
        press(RIGHT);
        frames(12);
        press(UP);
        frames(5);
        // UP leads to playerState 1 and lifts the player above y 270; the loop below waits for the
        // landing.
        assertEquals(1, game.playerState);
        assertTrue(game.playerY < 270);
        while (game.playerState != 0) {
            frame();
        }
        frames(12);
        canvas.keyPressed(DOWN);
        frame();
        assertEquals(6, game.playerState);
        canvas.keyReleased(DOWN);
        press(UP);
        press(LEFT, 2);
        frames(12);
        press(FIRE);
        assertEquals(3, game.playerState);
    }

    @Test
    public void test05FightsTakeAmmoAndHealth() {
        // Each round resets health to 30 so that the monster's hits cannot end the level before it
        // falls; the 200 rounds bound a miss.
        play(0);
        PatrolEnemy enemy = leftmostMonster();
        standAt(enemy.posX - 100, 280);
        int count = game.monsterCount;
        int ammo = game.ammo;
        for (int i = 0; i < 200 && game.monsterCount == count; i++) {
            press(FIRE);
            game.health = 30;
        }
        assertEquals(0, enemy.lives);
        assertEquals(count - 1, game.monsterCount);
        assertTrue(game.ammo < ammo);

        enemy = leftmostMonster();
        // Standing 60 pixels ahead of the monster along its dir puts the player in its path, so
        // health must drop within 200 frames.
        standAt(enemy.posX + 60 * enemy.dir, 280);
        for (int i = 0; i < 200 && game.health == 30; i++) {
            frame();
        }
        assertTrue(game.health < 30);
        // With 1 health the next hit goes through state 103 and back to 102 with level 0 loaded
        // again: 9 monsters and the player at its start.
        game.health = 1;
        until(103, 300);
        until(102, 5);
        assertEquals(0, game.levelNumber);
        assertEquals(9, game.monsterCount);
        assertTrue(game.playerX < 8);
    }

    @Test
    public void test06PickupsHealAndArm() {
        play(0);
        // Kinds 0 and 1 are expected to raise health from 5 and 25 to 30, and kind 2 to raise ammo
        // from 995 to 999.
        int[] from = {5, 25, 995};
        int[] to = {30, 30, 999};
        for (int kind = 0; kind < 3; kind++) {
            short[] pickup = null;
            // Scans pickupIndices for the first pickup of this kind; pickup[0] and pickup[1] are
            // its tile column and row, 8 pixels each.
            for (int i = 0; pickup == null; i++) {
                short[] candidate = game.pickups[game.pickupIndices[i]];
                pickup = candidate[2] == kind ? candidate : null;
            }
            // Standing 60 pixels left of the pickup first lets the player settle on the floor;
            // moving it to 12 pixels left then makes the next frame collect it.
            standAt(pickup[0] * 8 - 60, (pickup[1] + 1) * 8 - 40);
            int count = game.pickupCount;
            // The stat that this kind does not change gets a plain value, 30 health or 50 ammo, so
            // only the expected one is checked.
            game.health = kind < 2 ? from[kind] : 30;
            game.ammo = kind == 2 ? from[kind] : 50;
            game.playerX = pickup[0] * 8 - 12;
            frame();
            assertEquals(count - 1, game.pickupCount);
            assertEquals(to[kind], kind < 2 ? game.health : game.ammo);
        }
    }

    @Test
    public void test07LevelZeroExitLeadsToLevelOneAndIsSaved() throws Exception {
        play(0);
        // Holding RIGHT from x 1850 reaches the level's exit, which passes through state 103
        // before level 1 starts.
        standAt(1850, 272);
        canvas.keyPressed(RIGHT);
        until(103, 200);
        canvas.keyReleased(RIGHT);
        until(102, 5);
        assertEquals(1, game.levelNumber);
        // Byte 2 of the record, the level, is saved as 1, so the next session's menu offers
        // CONTINUE with level 1 in menuItemData[0][1].
        assertEquals(1, savedSettings()[2]);
        mainMenu();
        assertEquals("CONTINUE", items()[0]);
        assertEquals(1, canvas.menuItemData[0][1]);
    }

    @Test
    public void test08LeverOpensTheTrapdoorToLevelTwo() {
        // play(1) sets selectedLevel to 1, so its first item continues on level 1.
        play(1);
        standAt(3200, 440);
        // Before the lever the floor holds: forty frames of RIGHT pass x 3280 and keep y at 440.
        press(RIGHT, 40);
        assertTrue(game.playerX > 3280);
        assertEquals(440, game.playerY);
        standAt(2100, 440);
        press(FIRE);
        frames(20);
        assertTrue(game.gateOpen);
        // triggerTimer >> 4 must be 2 after the lever's 20 frames.
        assertEquals(5, 3 + (game.triggerTimer >> 4));
        standAt(3200, 440);
        canvas.keyPressed(RIGHT);
        until(103, 200);
        canvas.keyReleased(RIGHT);
        until(102, 5);
        assertEquals(2, game.levelNumber);
    }

    @Test
    public void test09LevelTwoWaterBossAndEnding() {
        play(2);
        standAt(1000, 136);
        // Standing at x 1000 on level 2 sets playerSplash.
        assertTrue("splash", game.playerSplash != -1);
        standAt(3880, 136);
        press(RIGHT, 8);
        // Eight frames of RIGHT from x 3880 enter the boss arena, which clears the monsters and
        // gives the boss 100 health; 3 is set to shorten the fight.
        assertTrue(game.bossArena);
        assertTrue(game.bossIndex != -1);
        assertEquals(0, game.monsterCount);
        assertEquals(100, game.bossHealth);
        game.bossHealth = 3;
        for (int t = 0; t < 3000 && game.stateStep == 102; t++) {
            // Each frame turns toward the boss when facing away, otherwise fires on even frames,
            // and keeps health at 30.
            int toBoss = game.bossSprite.posX + 40 < game.playerX + 20 ? -1 : 1;
            int key = toBoss != game.facing ? (toBoss < 0 ? LEFT : RIGHT) : (t % 2 == 0 ? FIRE : 0);
            if (game.bossHealth == 0) {
                // Once the boss has no health, the player walks to x 3896 or 4190, the one on the
                // side of 4060 away from the boss, and stops within 8 pixels.
                int x = game.bossSprite.posX + 40 > 4060 ? 3896 : 4190;
                key = Math.abs(x - game.playerX) < 8 ? 0 : (x < game.playerX ? LEFT : RIGHT);
            }
            game.health = 30;
            canvas.keyReleased(0);
            if (key != 0) {
                canvas.keyPressed(key);
            }
            frame();
        }
        canvas.keyReleased(0);
        assertEquals(0, game.bossHealth);
        // Winning leads to the menu state with screenState 9, then after 60 frames to screen 7,
        // and back to a fresh main menu on level 0.
        until(72, 5);
        assertEquals(9, canvas.screenState);
        frames(60);
        assertEquals(7, canvas.screenState);
        for (int i = 0; i < 500 && canvas.screenState == 7; i++) {
            frame();
        }
        assertEquals(0, canvas.screenState);
        assertEquals("NEW GAME", items()[0]);
        assertEquals(0, game.levelNumber);
    }

    @Test
    public void test10PauseResumesOrQuits() throws Exception {
        play(0);
        press(RIGHT, 10);
        int x = game.playerX;
        // PAUSE opens the pause menu, whose items differ from the main menu's; FIRE on CONTINUE
        // returns with playerX unchanged.
        press(PAUSE);
        until(72, 3);
        assertEquals(0, canvas.screenState);
        assertArrayEquals(new String[] {"CONTINUE", "MUSIC ON", "SOUND ON", "HELP", "QUIT GAME", "EXIT"}, items());
        press(FIRE);
        until(102, 3);
        assertEquals(x, game.playerX);
        assertEquals(0, game.levelNumber);

        // hideNotify() and pauseApp() each pause the game and lead to the menu state.
        canvas.hideNotify();
        assertTrue(game.paused);
        until(72, 3);
        press(FIRE);
        until(102, 3);
        game.pauseApp();
        until(72, 3);
        // startApp() clears paused, which lets the game thread run frames again, so hold() stops
        // it before the test steps frames itself.
        game.startApp();
        assertFalse(game.paused);
        hold();
        // Four DOWN presses reach QUIT GAME, which shows screenState 8 and then the main menu of a
        // new session.
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(8, canvas.screenState);
        frames(50);
        assertEquals(0, canvas.screenState);
        assertEquals("NEW GAME", items()[0]);
    }

    @Test
    public void test11DigitCodesRefillAmmoAndHealth() {
        play(0);
        game.ammo = 50;
        // The same keys with the raw key code 49 slipped in leave ammo at 50; the exact sequence
        // sets it to 999.
        press(UP, UP, UP, UP, LEFT, LEFT, LEFT, RIGHT, 49, RIGHT);
        assertEquals(50, game.ammo);
        press(UP, UP, UP, UP, LEFT, LEFT, LEFT, RIGHT, RIGHT);
        assertEquals(999, game.ammo);
        game.health = 10;
        // This sequence, ending in the raw key code 51, raises health from 10 to 30.
        press(UP, UP, FIRE, FIRE, FIRE, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, 51);
        assertEquals(30, game.health);
    }

    @Test
    public void test12ExitSavesAndEndsTheMidlet() throws Exception {
        game.selectedLevel = 0;
        mainMenu();
        // DOWN twice reaches the music row; four more then reach EXIT, the seventh item.
        press(DOWN, DOWN, FIRE);
        assertEquals(0, game.musicOn);
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        // Exit must end the game thread within 5 seconds and save byte 0, music, as 0.
        game.gameThread.join(5000);
        assertFalse(game.gameThread.isAlive());
        assertEquals(0, savedSettings()[0]);
    }
}
