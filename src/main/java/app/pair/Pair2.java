/*
 * Holds two public int values, each with a getter.
 */
package app.pair;

public class Pair2 {
    public int first;
    public int second;

    public int getSecond() {
        return second;
    }

    public int getFirst() {
        return first;
    }
}
