public final class Counters {

    /**
     * Only this field starts with an explicit zero; the rest take the int default.
     */
    public int count = 0;
    public int width, height, offsetX, offsetY, limit, total;
}
