import org.junit.Test;
public class ProbeTest extends GameHarness {
    static Unit player() { return (Unit) get(Unit.class, "player"); }
    @Test public void probe() throws Exception {
        startToMainMenu(null);
        long t0 = System.currentTimeMillis();
        choose(2);
        System.out.println("loadStep " + i("loadStep"));
        waitUntil("dialog", () -> i("screenState") == 20 || i("screenState") == 101, 20000);
        System.out.println("loaded in " + (System.currentTimeMillis() - t0) + " screen " + i("screenState") + " track " + i("currentTrack"));
        waitUntil("phase1", () -> i("briefingPhase") == 1, 5000);
        key(K5);
        waitUntil("play", () -> i("screenState") == 101, 5000);
        Unit p = player();
        System.out.println("player " + (p.posX >> 10) + "," + (p.posY >> 10) + " health " + unit("countdown2") + " enemies " + i("enemyTypeCount") + " actors " + i("enemyCount"));
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && i("screenState") == 101) {
            Unit[] it = (Unit[]) get("itemTypes");
            Unit e = i("enemyTypeCount") > 0 ? it[0] : null;
            int dx = e == null ? 9999 : (e.posX - p.posX) >> 10;
            if (e != null && !e.dead && dx < 34 && dx > -10) {
                canvas.keyReleased(RIGHT);
                canvas.keyPressed(FIRE); sleep(30); canvas.keyReleased(FIRE);
            } else {
                canvas.keyPressed(RIGHT);
            }
            sleep(70);
            System.out.println("t " + i("currentTime") + " p " + (p.posX >> 10) + "," + (p.posY >> 10) + " act " + unit("actionType") + " hp " + unit("countdown2") + " e " + (e == null ? "-" : (e.posX >> 10) + " hp " + e.stats[2] + " st " + e.stats[18]) + " kills " + unit("kills") + " cp " + (get("levelData") != null) + " screen " + i("screenState") + " items " + unit("lastKills"));
        }
        canvas.keyReleased(RIGHT);
        System.out.println("end screen " + i("screenState") + " menu " + i("currentState") + " track " + i("currentTrack") + " section " + i("currentSection"));
    }
}
