package audio;

/**
 * The live view's sound state, shared by its pages: 5 while the sound is on, 6 while it is muted.
 */
public class VoiceState {
    public static int mode;
}
