package flipboard.regex;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Splits a text into tokens with the compiled {@link Regex} on top of regexStack. Each next()
 * takes the longest match at the current position; tokenType is the matching pattern's token type
 * (the first added pattern wins a tie) and text its characters. At the end of the text tokenType
 * is -1.
 */
public class Tokenizer {
    public final Deque<Regex> regexStack = new ArrayDeque<>();
    public int tokenType;
    public final StringBuilder text = new StringBuilder();

    private final CharSequence input;
    private int position;

    public Tokenizer(CharSequence input) {
        this.input = input;
    }

    /** Throws when no pattern matches at the current position. */
    public void next() throws IOException {
        text.setLength(0);
        if (position >= input.length()) {
            tokenType = -1;
            return;
        }
        Regex regex = regexStack.peek();
        Regex.State state = regex.states.get(0);
        int action = 0;
        int end = position;
        for (int i = position; state != null; i++) {
            if (state.action != 0) {
                action = state.action;
                end = i;
            }
            if (i == input.length()) {
                Regex.State afterEnd = state.transition(Regex.END);
                if (afterEnd != null && afterEnd.action != 0) {
                    action = afterEnd.action;
                    end = i;
                }
                break;
            }
            state = state.transition(input.charAt(i));
        }
        if (action == 0) {
            throw new IOException("no token matches at " + position + " in " + regex);
        }
        text.append(input, position, end);
        position = end;
        tokenType = regex.patterns.get(action - 1).tokenType;
    }
}
