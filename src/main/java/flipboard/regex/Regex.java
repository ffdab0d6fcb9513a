package flipboard.regex;

import android.util.Log;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A set of patterns that a {@link Tokenizer} splits text by. Each add() turns one pattern into
 * states of a nondeterministic automaton reached from state 0; the user then turns those states
 * into a deterministic automaton (closures, collectChars, collectTargets, addTransition) and marks
 * the regex compiled.
 * <p>
 * Pattern syntax: characters stand for themselves ('{' and '}' too); '\' takes the next character
 * literally; '.' is any character; [abc], [a-z] and [^...] are classes; (...) groups; '|'
 * alternates; '*', '+' and '?' repeat; '$' is the end of the text, fed as character 2.
 * <p>
 * A state's action is the number of the pattern that ends there (its index + 1), 0 for none; when
 * several patterns end at once, the one added first wins.
 */
public class Regex {
    /** The character a tokenizer feeds after the last one of the text. */
    static final int END = 2;

    public static class Pattern {
        public final String expression;
        /** The token type the tokenizer reports for a match. */
        public final int tokenType;

        Pattern(String expression, int tokenType) {
            this.expression = expression;
            this.tokenType = tokenType;
        }
    }

    public static class State {
        final int index;
        public int action;
        public BitSet closure;
        /** Automaton edges: characters, whether the set is negated, and the target. */
        private final List<BitSet> edgeChars = new ArrayList<>();
        private final List<Boolean> edgeNegated = new ArrayList<>();
        private final List<State> edgeTargets = new ArrayList<>();
        private final List<State> epsilons = new ArrayList<>();
        /** Compiled transitions: one target per character, and a default for every other one. */
        private final Map<Integer, State> transitions = new HashMap<>();
        private State defaultTarget;
        private BitSet defaultExcluded;

        State(int index) {
            this.index = index;
        }

        /** Adds this state and every state reachable from it without reading a character. */
        public void computeClosure(BitSet closure) {
            closure.set(index);
            for (State state : epsilons) {
                if (!closure.get(state.index)) {
                    state.computeClosure(closure);
                }
            }
        }

        /** A state reads a character or ends a pattern; the others only lead elsewhere. */
        public boolean isRelevant() {
            return action != 0 || !edgeTargets.isEmpty();
        }

        /** Characters of plain edges go to chars, those named by negated classes to otherChars. */
        public void collectChars(BitSet chars, BitSet otherChars) {
            for (int i = 0; i < edgeChars.size(); i++) {
                (edgeNegated.get(i) ? otherChars : chars).or(edgeChars.get(i));
            }
        }

        /** Adds the closures of the states this one reaches by reading ch. */
        public void collectTargets(int ch, BitSet targets) {
            for (int i = 0; i < edgeChars.size(); i++) {
                if (edgeChars.get(i).get(ch) != edgeNegated.get(i)) {
                    targets.or(edgeTargets.get(i).closure);
                }
            }
        }

        /** Adds the closures of the states reached by a character no edge names. */
        public void collectDefaultTargets(BitSet targets) {
            for (int i = 0; i < edgeChars.size(); i++) {
                if (edgeNegated.get(i)) {
                    targets.or(edgeTargets.get(i).closure);
                }
            }
        }

        public void addTransition(State target, int ch) {
            transitions.put(ch, target);
        }

        /** Every character not in excluded leads to target. */
        public void addDefaultTransition(State target, BitSet excluded) {
            defaultTarget = target;
            defaultExcluded = (BitSet) excluded.clone();
        }

        /** The state reached by reading ch, or null. */
        public State transition(int ch) {
            State target = transitions.get(ch);
            if (target == null && defaultTarget != null && !defaultExcluded.get(ch)) {
                target = defaultTarget;
            }
            return target;
        }

        private void addEdge(BitSet chars, boolean negated, State target) {
            edgeChars.add(chars);
            edgeNegated.add(negated);
            edgeTargets.add(target);
        }
    }

    public ArrayList<State> states = new ArrayList<>();
    public final List<Pattern> patterns = new ArrayList<>();
    public boolean compiled;

    private String expression;
    private int position;

    public State newState() {
        State state = new State(states.size());
        states.add(state);
        return state;
    }

    public void add(String expression, int tokenType) {
        if (states.isEmpty()) {
            newState();
        }
        patterns.add(new Pattern(expression, tokenType));
        this.expression = expression;
        position = 0;
        State[] fragment = parseAlternatives();
        if (position < expression.length()) {
            throw new IllegalArgumentException("unexpected '" + expression.charAt(position) + "' in " + expression);
        }
        states.get(0).epsilons.add(fragment[0]);
        fragment[1].action = patterns.size();
    }

    /** Logs every state with its action and transitions. */
    public void dump(String label) {
        for (State state : states) {
            Log.d("Regex", label + ": state " + state.index + " action " + state.action + " " + state.transitions.keySet()
                    + (state.defaultTarget != null ? " default -> " + state.defaultTarget.index : ""));
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Regex[");
        for (Pattern pattern : patterns) {
            sb.append(pattern.expression).append(' ');
        }
        return sb.append(compiled ? "compiled]" : "]").toString();
    }

    private State[] parseAlternatives() {
        State[] fragment = parseSequence();
        while (position < expression.length() && expression.charAt(position) == '|') {
            position++;
            State[] other = parseSequence();
            State start = newState();
            State end = newState();
            start.epsilons.add(fragment[0]);
            start.epsilons.add(other[0]);
            fragment[1].epsilons.add(end);
            other[1].epsilons.add(end);
            fragment = new State[]{start, end};
        }
        return fragment;
    }

    private State[] parseSequence() {
        State start = newState();
        State end = start;
        while (position < expression.length() && expression.charAt(position) != '|' && expression.charAt(position) != ')') {
            State[] atom = parseRepeat(parseAtom());
            end.epsilons.add(atom[0]);
            end = atom[1];
        }
        return new State[]{start, end};
    }

    private State[] parseRepeat(State[] atom) {
        while (position < expression.length()) {
            char c = expression.charAt(position);
            if (c != '*' && c != '+' && c != '?') {
                break;
            }
            position++;
            State start = newState();
            State end = newState();
            start.epsilons.add(atom[0]);
            atom[1].epsilons.add(end);
            if (c != '?') {
                atom[1].epsilons.add(atom[0]);
            }
            if (c != '+') {
                start.epsilons.add(end);
            }
            atom = new State[]{start, end};
        }
        return atom;
    }

    private State[] parseAtom() {
        char c = expression.charAt(position++);
        if (c == '(') {
            State[] group = parseAlternatives();
            if (position >= expression.length() || expression.charAt(position) != ')') {
                throw new IllegalArgumentException("missing ')' in " + expression);
            }
            position++;
            return group;
        }
        BitSet chars = new BitSet();
        boolean negated = false;
        if (c == '[') {
            negated = position < expression.length() && expression.charAt(position) == '^';
            if (negated) {
                position++;
            }
            while (position < expression.length() && expression.charAt(position) != ']') {
                char from = literal();
                if (position + 1 < expression.length() && expression.charAt(position) == '-' && expression.charAt(position + 1) != ']') {
                    position++;
                    chars.set(from, literal() + 1);
                } else {
                    chars.set(from);
                }
            }
            if (position >= expression.length()) {
                throw new IllegalArgumentException("missing ']' in " + expression);
            }
            position++;
        } else if (c == '.') {
            negated = true;
        } else if (c == '$') {
            chars.set(END);
        } else {
            position--;
            chars.set(literal());
        }
        if (negated) {
            // "Any other character" never reads past the end of the text.
            chars.set(END);
        }
        State start = newState();
        State end = newState();
        start.addEdge(chars, negated, end);
        return new State[]{start, end};
    }

    private char literal() {
        char c = expression.charAt(position++);
        if (c == '\\' && position < expression.length()) {
            c = expression.charAt(position++);
        }
        return c;
    }
}
