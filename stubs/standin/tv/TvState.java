/* Stand-in for the TV: the little state it keeps and answers from. */
package standin.tv;

public class TvState {
    public volatile String name = "Living room TV";
    public volatile int volume = 5;
}
