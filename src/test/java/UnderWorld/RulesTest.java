/*
 * Checks the rules under the game's jobs by calling the game's and the screen's methods directly
 * on the MIDlet that Harness.start() holds, using the shipped level, text and archive data. It
 * covers resource reads from streams that hand data over in short parts, PathMover's end modes,
 * tile probes at the map's edges, .tab rows, angles, pool limits, hazard spawning and boss
 * targeting, menu input, word wrapping, camera easing and the fallback for stored settings. JUnit
 * runs these in no fixed order, so most set the fields they read first.
 */
package UnderWorld;

import static UnderWorld.Harness.*;
import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameScreen;
import unnamed.PathMover;

/** The rules that the jobs rest on, on the shipped data. */
public class RulesTest {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    /**
     * loadLevel() and loadLevelAssets() both run so that the game's map and the screen's data
     * belong to the same level.
     */
    static void level(int number) {
        game.levelNumber = number;
        game.loadLevel();
        canvas.loadLevelAssets();
    }

    /**
     * Shifting by 3 turns tile coordinates into pixels, 8 per tile; a zero-sized probe with mask
     * 0xFF returns all flags of that one tile.
     */
    static int tile(int column, int row) {
        return game.anyTileFlags(column << 3, row << 3, 0, 0, 0xFF);
    }

    static PathMover mover(int length, int delay, int mode) {
        PathMover mover = new PathMover();
        mover.init(0, 0, 0, length, delay, mode);
        return mover;
    }

    /**
     * Records mover.offset after each step(), so the arrays below read as offsets step by step.
     */
    static int[] steps(PathMover mover, int count) {
        int[] offsets = new int[count];
        for (int i = 0; i < count; i++) {
            mover.step();
            offsets[i] = mover.offset;
        }
        return offsets;
    }

    /** Hands each resource over in parts of at most 32 bytes, as a phone's compressed jar entry may. */
    static class PartReader extends ClassLoader {
        PartReader() {
            super(RulesTest.class.getClassLoader());
        }

        /**
         * Only classes whose names end in "Parts" are defined here from the parent's bytes; every
         * other class, Game and GameScreen included, comes from the parent. Their getClass() then
         * answers with this loader, so resource reads through it go through the overridden
         * getResourceAsStream.
         */
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.endsWith("Parts")) {
                return super.loadClass(name, resolve);
            }
            try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                byte[] bytes = in.readAllBytes();
                return defineClass(name, bytes, 0, bytes.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }

        /**
         * Each bulk read and skip returns at most 32 bytes, so a reader that does not loop until
         * the end of the stream gets only part of a file.
         */
        public InputStream getResourceAsStream(String name) {
            return new FilterInputStream(super.getResourceAsStream(name)) {
                public int read(byte[] bytes, int offset, int length) throws IOException {
                    return super.read(bytes, offset, Math.min(length, 32));
                }

                public long skip(long count) throws IOException {
                    return super.skip(Math.min(count, 32));
                }
            };
        }
    }

    static class GameParts extends Game {
    }

    /**
     * allocateInstance() skips constructors, so this one and its null argument never run.
     */
    static class ScreenParts extends GameScreen {
        ScreenParts() {
            super(null);
        }
    }

    /** Makes the class in a PartReader, so that its getClass() reads resources in parts, without running a MIDlet. */
    static Object inParts(Class<?> type) throws Exception {
        // Unsafe.allocateInstance() makes the object with its fields at their defaults and without
        // running a constructor, so no second MIDlet or canvas starts.
        Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Object unsafe = field.get(null);
        Class<?> loaded = new PartReader().loadClass(type.getName());
        return unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, loaded);
    }

    @Test
    public void resourcesLoadWholeWhenTheStreamHandsThemOverInParts() throws Exception {
        Game parts = (Game) inParts(GameParts.class);
        for (String name : new String[] {"/Fase0.map", "/Fase0.tab"}) {
            byte[] file = RulesTest.class.getResourceAsStream(name).readAllBytes();
            // The buffer is 8 bytes longer than the file; Arrays.copyOf pads the file with 8
            // zeros, so the assert also checks that loading stops at the end of the stream and
            // leaves the tail untouched.
            byte[] loaded = new byte[file.length + 8];
            parts.loadResource(loaded, name);
            assertArrayEquals(name, Arrays.copyOf(file, loaded.length), loaded);
        }
        assertArrayEquals(game.loadLevelData("/Textos.tex"), parts.loadLevelData("/Textos.tex"));
        GameScreen screen = (GameScreen) inParts(ScreenParts.class);
        // The allocated screen's fields are all defaults, so archiveSizes is copied from the
        // running canvas before entry 12 is read.
        screen.archiveSizes = canvas.archiveSizes;
        assertArrayEquals(canvas.loadArchiveEntry(12), screen.loadArchiveEntry(12));
    }

    @Test
    public void pathMoverEndModes() {
        // Mode 0 with length 3 returns true only on the third step; mode 1 with length 0 returns
        // true on the first.
        PathMover end = mover(3, 0, 0);
        assertFalse(end.step());
        assertFalse(end.step());
        assertTrue(end.step());
        assertTrue(mover(0, 0, 1).step());
        // Offsets for length 3: mode 1 wraps to 0, mode 2 stays at 2, mode 3 goes back to 0 and
        // stays; mode 5 with length 4 goes up to 3 and back down.
        assertArrayEquals(new int[] {1, 2, 0, 1}, steps(mover(3, 0, 1), 4));
        assertArrayEquals(new int[] {1, 2, 2, 2}, steps(mover(3, 0, 2), 4));
        assertArrayEquals(new int[] {1, 2, 0, 0}, steps(mover(3, 0, 3), 4));
        assertArrayEquals(new int[] {1, 2, 3, 2, 1, 0, 1}, steps(mover(4, 0, 5), 7));
        PathMover loops = mover(2, 0, 4);
        loops.loops = 2;
        // With loops at 2, mode 4 runs 1, 0, 1 and returns true on the next step.
        assertArrayEquals(new int[] {1, 0, 1}, steps(loops, 3));
        assertTrue(loops.step());
        PathMover hold = mover(2, 0, 7);
        hold.loops = 1;
        assertArrayEquals(new int[] {1, 1, 1}, steps(hold, 3));
        // A delay of 2 holds offset 0 for two steps, then 1 for three, before 2.
        assertArrayEquals(new int[] {0, 0, 1, 1, 1, 2}, steps(mover(3, 2, 1), 6));
        assertArrayEquals(new int[] {1, 0, 2, 1}, steps(mover(3, 0, 17), 4));
        PathMover frozen = mover(3, 0, 33);
        // Mode 33 does not move while timer is 0 and moves once timer is 1; mode 513 sets kind to
        // 2.
        assertArrayEquals(new int[] {0, 0}, steps(frozen, 2));
        frozen.timer = 1;
        assertArrayEquals(new int[] {1, 1}, steps(frozen, 2));
        assertEquals(2, mover(3, 0, 513).kind);
    }

    @Test
    public void tileProbesClampAtTheMapEdges() {
        level(0);
        // A probe starting at x -20 is clamped to column 0: at y 312 no floor flag, at y 320 flag
        // 1, which allTileFlags also finds across x -8 to 15.
        assertEquals(0, game.anyTileFlags(-20, 312, 15, 0, 1));
        assertEquals(1, game.anyTileFlags(-20, 320, 15, 0, 1));
        assertEquals(1, game.allTileFlags(-8, 320, 23, 0, 1));
        assertEquals(0, game.anyTileFlags(80, -50, 0, 0, 0xFF));
        // From x 1880 an 8-pixel probe finds flag 1, while a 200-pixel one, crossing the map's
        // right edge at 2048, gives 0 from both functions.
        assertEquals(1, game.anyTileFlags(1880, 320, 8, 0, 1));
        assertEquals(0, game.anyTileFlags(1880, 320, 200, 0, 1));
        assertEquals(0, game.allTileFlags(1880, 320, 200, 0, 1));
        // At y 500 with height 100 the probe reaches past the map's 512-pixel bottom and is
        // expected to give 1 at x 80 but 0 at x 2000.
        assertEquals(1, game.anyTileFlags(80, 500, 0, 100, 1));
        assertEquals(0, game.anyTileFlags(2000, 500, 0, 100, 1));
        // Reaching down from y 312 with height 8 meets flag 1 in some tiles but not all, so
        // anyTileFlags gives 1 and allTileFlags 0.
        assertEquals(1, game.anyTileFlags(0, 312, 15, 8, 1));
        assertEquals(0, game.allTileFlags(0, 312, 15, 8, 1));
    }

    @Test
    public void relativeTabEntriesReachTheirSegments() {
        // Rows 32, 35 and 39 of level 0 are stored as relative .tab entries.
        level(0);
        // Row 32 holds flags 17 from column 150 through 200, row 35 flags 2 ending at column 65,
        // and row 39 flag 1 from column 120 with column 240 empty.
        assertEquals(0, tile(149, 32));
        assertEquals(17, tile(150, 32));
        assertEquals(17, tile(200, 32));
        assertEquals(0, tile(201, 32));
        assertEquals(2, tile(50, 35));
        assertEquals(2, tile(65, 35));
        assertEquals(0, tile(66, 35));
        assertEquals(0, tile(119, 39));
        assertEquals(1, tile(120, 39));
        assertEquals(0, tile(240, 39));
    }

    @Test
    public void computeAngleCoversEachQuadrant() {
        // A full turn is 0 to 255, starting at (0, 10); (10, 0) gives 63 and (-10, 0) gives 193
        // rather than 64 and 192.
        assertEquals(0, game.computeAngle(0, 10));
        assertEquals(32, game.computeAngle(10, 10));
        assertEquals(63, game.computeAngle(10, 0));
        assertEquals(96, game.computeAngle(10, -10));
        assertEquals(128, game.computeAngle(0, -10));
        assertEquals(160, game.computeAngle(-10, -10));
        assertEquals(193, game.computeAngle(-10, 0));
        assertEquals(224, game.computeAngle(-10, 10));
        // One pixel left of straight along y still gives 255 at 1000 but rounds over to 0 at 2000.
        assertEquals(255, game.computeAngle(-1, 1000));
        assertEquals(0, game.computeAngle(-1, 2000));
    }

    @Test
    public void poolsStopAtTheirLimits() {
        level(0);
        game.initSprites();
        for (int i = 0; i < 16; i++) {
            // The sprite pool has 16 slots and returns -1 when full.
            assertEquals(i, game.createSprite(-1, 0, 0, 0, 1, 1, 1));
        }
        assertEquals(-1, game.createSprite(-1, 0, 0, 0, 1, 1, 1));
        game.initBullets();
        // Bullets take sprite slots, so with the sprite pool still full no bullet spawns even
        // after initBullets(); with free sprites, 8 fit.
        assertEquals(-1, game.spawnBullet(3928, 80));
        assertEquals(0, game.bulletCount);
        game.initSprites();
        for (int i = 0; i < 8; i++) {
            assertEquals(i, game.spawnBullet(3928, 80));
        }
        assertEquals(-1, game.spawnBullet(3928, 80));
        game.initHazards();
        for (int i = 0; i < 3; i++) {
            // The hazard pool holds 3, the monster pool 16 and the pickup pool 48, which level 0's
            // 48 pickups fill exactly.
            assertEquals(i, game.spawnHazard(400, 320, 1, 0));
        }
        assertEquals(-1, game.spawnHazard(400, 320, 1, 0));
        game.initMonsters();
        for (int i = 0; i < 16; i++) {
            assertEquals(i, game.spawnMonster(400, 320));
        }
        assertEquals(-1, game.spawnMonster(400, 320));
        game.initPickups();
        for (int i = 0; i < 48; i++) {
            assertEquals(i, game.addPickup(10, 39, 2));
        }
        assertEquals(-1, game.addPickup(10, 39, 2));
    }

    @Test
    public void hazardsSpawnAndTheBossIsTargetedByTheView() {
        level(0);
        for (int facing = 1; facing >= -1; facing -= 2) {
            game.initHazards();
            canvas.cameraX = 300;
            // Setting spawnTimer to 1 before each updateWorld() brings a spawn within the 20
            // tries; it lands at cameraX + viewWidth when facing right and at 260, 40 left of
            // cameraX, when facing left.
            for (int i = 0; i < 20 && game.hazardCount == 0; i++) {
                game.facing = facing;
                game.playerX = 400;
                game.playerY = 280;
                game.stateStand();
                game.spawnTimer = 1;
                game.updateWorld();
            }
            assertEquals(facing == 1 ? 300 + canvas.viewWidth : 260, game.hazards[game.hazardIndices[0]].posX);
        }
        level(2);
        game.spawnBoss();
        game.playerX = 3896;
        game.facing = 1;
        // With the player at 3896, the camera at x 3700 leaves the boss untargeted and at x 3950
        // targets it.
        canvas.cameraX = 3700;
        canvas.cameraY = 0;
        game.targetFound = false;
        game.updateBoss();
        assertFalse(game.targetFound);
        canvas.cameraX = 3950;
        game.updateBoss();
        assertTrue(game.targetFound);
    }

    @Test
    public void menuInputStaysInBoundsAndCyclesChoices() {
        game.introDone = true;
        game.selectedLevel = 0;
        game.difficulty = 1;
        canvas.loadMenuAssets();
        canvas.beginScreen(0);
        // Moving up from the first row returns false; ten moves down stop at 6, the last of seven
        // rows.
        assertFalse(canvas.handleMenuInput(-1, false));
        assertEquals(0, canvas.selectionIndex);
        for (int i = 0; i < 10; i++) {
            canvas.handleMenuInput(1, false);
        }
        assertEquals(6, canvas.selectionIndex);
        // FIRE on the last row sets pendingAction 9; from 1 on the difficulty row, three FIREs
        // cycle it to 2, 0, 1 and set pendingAction 20.
        assertTrue(canvas.handleMenuInput(0, true));
        assertEquals(9, canvas.pendingAction);
        assertEquals(0, canvas.getSelectedValue());
        canvas.selectionIndex = 1;
        int[] choices = new int[3];
        for (int i = 0; i < 3; i++) {
            assertTrue(canvas.handleMenuInput(0, true));
            choices[i] = canvas.getSelectedValue();
        }
        assertArrayEquals(new int[] {2, 0, 1}, choices);
        assertEquals(20, canvas.pendingAction);
        canvas.showScreen(7);
        assertTrue(canvas.scrolling);
        // FIRE while screen 7 scrolls returns false and stops the scroll.
        assertFalse(canvas.handleMenuInput(0, true));
        assertFalse(canvas.scrolling);
    }

    @Test
    public void wrappedTextBreaksAtSpacesThatFit() {
        canvas.loadMenuAssets();
        canvas.resetMenu();
        // At width 50 each space breaks a line, and "ABCDEFGHIJKL", which has no space, stays
        // whole on its own line.
        canvas.addWrappedText(0, "AAAA BBBB CCCC", canvas.glyphWidths, 1, 50);
        canvas.addWrappedText(0, "ABCDEFGHIJKL MN", canvas.glyphWidths, 1, 50);
        String[] lines = new String[canvas.menuText.length];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = canvas.menuText[i][0];
        }
        assertArrayEquals(new String[] {"AAAA", "BBBB", "CCCC", "ABCDEFGHIJKL", "MN"}, lines);
    }

    @Test
    public void cameraClampsAndEases() {
        level(0);
        canvas.cameraX = canvas.cameraY = 0;
        // Each call moves a quarter of the distance plus one: 0 toward 40 is 40 >> 2 + 1 = 11,
        // then 29 >> 2 + 1 = 8 gives 19, and back toward 0 19 >> 2 + 1 = 5 gives 14.
        canvas.updateCamera(40, 0);
        assertEquals(11, canvas.cameraX);
        canvas.updateCamera(40, 0);
        assertEquals(19, canvas.cameraX);
        canvas.updateCamera(-500, -500);
        assertEquals(14, canvas.cameraX);
        assertEquals(0, canvas.cameraY);
        // Targets past the map clamp to 2048 minus viewWidth minus 1 and to 512 minus viewHeight.
        canvas.updateCamera(5000, 5000);
        assertEquals(2048 - canvas.viewWidth - 1, canvas.cameraX);
        assertEquals(512 - canvas.viewHeight, canvas.cameraY);
        canvas.cameraX = 0;
        // A distance of exactly viewWidth still eases, to (viewWidth >> 2) + 1, while viewWidth +
        // 1 jumps there in one call, and shakeOffset 4 then adds 4.
        canvas.updateCamera(canvas.viewWidth, 512 - canvas.viewHeight);
        assertEquals((canvas.viewWidth >> 2) + 1, canvas.cameraX);
        canvas.cameraX = 0;
        canvas.updateCamera(canvas.viewWidth + 1, 512 - canvas.viewHeight);
        assertEquals(canvas.viewWidth + 1, canvas.cameraX);
        canvas.shakeOffset = 4;
        canvas.updateCamera(canvas.viewWidth + 1, 512 - canvas.viewHeight);
        assertEquals(canvas.viewWidth + 5, canvas.cameraX);
        canvas.shakeOffset = 0;
    }

    @Test
    public void storedSettingsOutOfRangeFallBack() throws Exception {
        RecordStore store = RecordStore.openRecordStore("uw.cfg", true);
        // An empty store gets a 4-byte record first, so record 1 exists for setRecord().
        if (store.getNumRecords() == 0) {
            store.addRecord(new byte[4], 0, 4);
        }
        store.setRecord(1, new byte[] {1, 0, 5, 7}, 0, 4);
        store.closeRecordStore();
        // Music 1 and sound 0 are in range and kept, while level 5 and difficulty 7 fall back to 0
        // and 1.
        game.loadSettings();
        assertEquals(1, game.musicOn);
        assertEquals(0, game.soundOn);
        assertEquals(0, game.selectedLevel);
        assertEquals(1, game.difficulty);
        // Sound goes back on and is saved so that later tests read an in-range record.
        game.soundOn = 1;
        game.saveSettings();
    }
}
