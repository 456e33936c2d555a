public final class Counters {

    /**
     * One board cell: type 1–5, or 0 when empty; a value that moves by step and turns at peak;
     * bought 1 while the player holds it; held 2 while the rival holds it; the rival's timer.
     */
    public int type = 0;
    public int step, peak, value, bought, held, timer;
}
