package norterex;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.RuntimeMetaData;
import org.antlr.v4.runtime.Vocabulary;
import org.antlr.v4.runtime.VocabularyImpl;
import org.antlr.v4.runtime.atn.ATN;
import org.antlr.v4.runtime.atn.ATNDeserializer;
import org.antlr.v4.runtime.atn.LexerATNSimulator;
import org.antlr.v4.runtime.atn.PredictionContextCache;
import org.antlr.v4.runtime.dfa.DFA;

public class ForthLexer extends Lexer {
    static { RuntimeMetaData.checkVersion("4.13.2", "4.13.2"); }

    protected static final DFA[] _decisionToDFA;
    protected static final PredictionContextCache _sharedContextCache =
            new PredictionContextCache();
    public static String[] channelNames = {
            "DEFAULT_TOKEN_CHANNEL", "HIDDEN"
    };

    public static String[] modeNames = {
            "DEFAULT_MODE"
    };

    public static final String[] ruleNames = makeRuleNames();

    private static String[] makeRuleNames() {
        return new String[] {
                "Number", "Punctuation", "Identifier", "Whitespace", "Newline", "LineComment",
                "BlockComment"
        };
    }

    private static final String[] _LITERAL_NAMES = makeLiteralNames();
    private static String[] makeLiteralNames() {
        return new String[] {
        };
    }
    private static final String[] _SYMBOLIC_NAMES = makeSymbolicNames();
    private static String[] makeSymbolicNames() {
        return new String[] {
                null, "Number", "Punctuation", "Identifier", "Whitespace", "Newline", "LineComment",
                "BlockComment"
        };
    }
    public static final Vocabulary VOCABULARY = new VocabularyImpl(_LITERAL_NAMES, _SYMBOLIC_NAMES);

    /**
     * @deprecated Use {@link #VOCABULARY} instead.
     */
    @Deprecated
    public static final String[] tokenNames;
    static {
        tokenNames = new String[_SYMBOLIC_NAMES.length];
        for (int i = 0; i < tokenNames.length; i++) {
            tokenNames[i] = VOCABULARY.getLiteralName(i);
            if (tokenNames[i] == null) {
                tokenNames[i] = VOCABULARY.getSymbolicName(i);
            }

            if (tokenNames[i] == null) {
                tokenNames[i] = "<INVALID>";
            }
        }
    }

    @Override
    @Deprecated
    public String[] getTokenNames() {
        return tokenNames;
    }

    @Override

    public Vocabulary getVocabulary() {
        return VOCABULARY;
    }


    public ForthLexer(CharStream input) {
        super(input);
        _interp = new LexerATNSimulator(this,_ATN,_decisionToDFA,_sharedContextCache);
    }

    @Override
    public String getGrammarFileName() { return "ForthLexer.g4"; }

    @Override
    public String[] getRuleNames() { return ruleNames; }

    @Override
    public String getSerializedATN() { return _serializedATN; }

    @Override
    public String[] getChannelNames() { return channelNames; }

    @Override
    public String[] getModeNames() { return modeNames; }

    @Override
    public ATN getATN() { return _ATN; }

    public static final String _serializedATN =
            "\u0004\u0000\u0007Y\u0006\uffff\uffff\u0002\u0000\u0007\u0000\u0002\u0001"+
            "\u0007\u0001\u0002\u0002\u0007\u0002\u0002\u0003\u0007\u0003\u0002\u0004"+
            "\u0007\u0004\u0002\u0005\u0007\u0005\u0002\u0006\u0007\u0006\u0001\u0000"+
            "\u0003\u0000\u0011\b\u0000\u0001\u0000\u0004\u0000\u0014\b\u0000\u000b"+
            "\u0000\f\u0000\u0015\u0001\u0000\u0001\u0000\u0005\u0000\u001a\b\u0000"+
            "\n\u0000\f\u0000\u001d\t\u0000\u0003\u0000\u001f\b\u0000\u0001\u0000\u0001"+
            "\u0000\u0004\u0000#\b\u0000\u000b\u0000\f\u0000$\u0001\u0000\u0001\u0000"+
            "\u0004\u0000)\b\u0000\u000b\u0000\f\u0000*\u0003\u0000-\b\u0000\u0001"+
            "\u0001\u0001\u0001\u0001\u0002\u0004\u00022\b\u0002\u000b\u0002\f\u0002"+
            "3\u0001\u0003\u0004\u00037\b\u0003\u000b\u0003\f\u00038\u0001\u0003\u0001"+
            "\u0003\u0001\u0004\u0003\u0004>\b\u0004\u0001\u0004\u0001\u0004\u0003"+
            "\u0004B\b\u0004\u0001\u0004\u0001\u0004\u0001\u0005\u0001\u0005\u0001"+
            "\u0005\u0005\u0005I\b\u0005\n\u0005\f\u0005L\t\u0005\u0003\u0005N\b\u0005"+
            "\u0001\u0006\u0001\u0006\u0001\u0006\u0005\u0006S\b\u0006\n\u0006\f\u0006"+
            "V\t\u0006\u0001\u0006\u0001\u0006\u0000\u0000\u0007\u0001\u0001\u0003"+
            "\u0002\u0005\u0003\u0007\u0004\t\u0005\u000b\u0006\r\u0007\u0001\u0000"+
            "\t\u0002\u0000++--\u0001\u000009\u0003\u000009AFaf\u0001\u000001\u0001"+
            "\u0000:;\u0003\u0000\t\n\r\r  \u0002\u0000\t\t  \u0002\u0000\n\n\r\r\u0001"+
            "\u0000))g\u0000\u0001\u0001\u0000\u0000\u0000\u0000\u0003\u0001\u0000"+
            "\u0000\u0000\u0000\u0005\u0001\u0000\u0000\u0000\u0000\u0007\u0001\u0000"+
            "\u0000\u0000\u0000\t\u0001\u0000\u0000\u0000\u0000\u000b\u0001\u0000\u0000"+
            "\u0000\u0000\r\u0001\u0000\u0000\u0000\u0001\u0010\u0001\u0000\u0000\u0000"+
            "\u0003.\u0001\u0000\u0000\u0000\u00051\u0001\u0000\u0000\u0000\u00076"+
            "\u0001\u0000\u0000\u0000\tA\u0001\u0000\u0000\u0000\u000bE\u0001\u0000"+
            "\u0000\u0000\rO\u0001\u0000\u0000\u0000\u000f\u0011\u0007\u0000\u0000"+
            "\u0000\u0010\u000f\u0001\u0000\u0000\u0000\u0010\u0011\u0001\u0000\u0000"+
            "\u0000\u0011,\u0001\u0000\u0000\u0000\u0012\u0014\u0007\u0001\u0000\u0000"+
            "\u0013\u0012\u0001\u0000\u0000\u0000\u0014\u0015\u0001\u0000\u0000\u0000"+
            "\u0015\u0013\u0001\u0000\u0000\u0000\u0015\u0016\u0001\u0000\u0000\u0000"+
            "\u0016\u001e\u0001\u0000\u0000\u0000\u0017\u001b\u0005.\u0000\u0000\u0018"+
            "\u001a\u0007\u0001\u0000\u0000\u0019\u0018\u0001\u0000\u0000\u0000\u001a"+
            "\u001d\u0001\u0000\u0000\u0000\u001b\u0019\u0001\u0000\u0000\u0000\u001b"+
            "\u001c\u0001\u0000\u0000\u0000\u001c\u001f\u0001\u0000\u0000\u0000\u001d"+
            "\u001b\u0001\u0000\u0000\u0000\u001e\u0017\u0001\u0000\u0000\u0000\u001e"+
            "\u001f\u0001\u0000\u0000\u0000\u001f-\u0001\u0000\u0000\u0000 \"\u0005"+
            "$\u0000\u0000!#\u0007\u0002\u0000\u0000\"!\u0001\u0000\u0000\u0000#$\u0001"+
            "\u0000\u0000\u0000$\"\u0001\u0000\u0000\u0000$%\u0001\u0000\u0000\u0000"+
            "%-\u0001\u0000\u0000\u0000&(\u0005%\u0000\u0000\')\u0007\u0003\u0000\u0000"+
            "(\'\u0001\u0000\u0000\u0000)*\u0001\u0000\u0000\u0000*(\u0001\u0000\u0000"+
            "\u0000*+\u0001\u0000\u0000\u0000+-\u0001\u0000\u0000\u0000,\u0013\u0001"+
            "\u0000\u0000\u0000, \u0001\u0000\u0000\u0000,&\u0001\u0000\u0000\u0000"+
            "-\u0002\u0001\u0000\u0000\u0000./\u0007\u0004\u0000\u0000/\u0004\u0001"+
            "\u0000\u0000\u000002\b\u0005\u0000\u000010\u0001\u0000\u0000\u000023\u0001"+
            "\u0000\u0000\u000031\u0001\u0000\u0000\u000034\u0001\u0000\u0000\u0000"+
            "4\u0006\u0001\u0000\u0000\u000057\u0007\u0006\u0000\u000065\u0001\u0000"+
            "\u0000\u000078\u0001\u0000\u0000\u000086\u0001\u0000\u0000\u000089\u0001"+
            "\u0000\u0000\u00009:\u0001\u0000\u0000\u0000:;\u0006\u0003\u0000\u0000"+
            ";\b\u0001\u0000\u0000\u0000<>\u0005\r\u0000\u0000=<\u0001\u0000\u0000"+
            "\u0000=>\u0001\u0000\u0000\u0000>?\u0001\u0000\u0000\u0000?B\u0005\n\u0000"+
            "\u0000@B\u0005\r\u0000\u0000A=\u0001\u0000\u0000\u0000A@\u0001\u0000\u0000"+
            "\u0000BC\u0001\u0000\u0000\u0000CD\u0006\u0004\u0000\u0000D\n\u0001\u0000"+
            "\u0000\u0000EM\u0005\\\u0000\u0000FJ\u0007\u0006\u0000\u0000GI\b\u0007"+
            "\u0000\u0000HG\u0001\u0000\u0000\u0000IL\u0001\u0000\u0000\u0000JH\u0001"+
            "\u0000\u0000\u0000JK\u0001\u0000\u0000\u0000KN\u0001\u0000\u0000\u0000"+
            "LJ\u0001\u0000\u0000\u0000MF\u0001\u0000\u0000\u0000MN\u0001\u0000\u0000"+
            "\u0000N\f\u0001\u0000\u0000\u0000OP\u0005(\u0000\u0000PT\u0007\u0005\u0000"+
            "\u0000QS\b\b\u0000\u0000RQ\u0001\u0000\u0000\u0000SV\u0001\u0000\u0000"+
            "\u0000TR\u0001\u0000\u0000\u0000TU\u0001\u0000\u0000\u0000UW\u0001\u0000"+
            "\u0000\u0000VT\u0001\u0000\u0000\u0000WX\u0005)\u0000\u0000X\u000e\u0001"+
            "\u0000\u0000\u0000\u000f\u0000\u0010\u0015\u001b\u001e$*,38=AJMT\u0001"+
            "\u0006\u0000\u0000";
    public static final ATN _ATN =
            new ATNDeserializer().deserialize(_serializedATN.toCharArray());
    static {
        _decisionToDFA = new DFA[_ATN.getNumberOfDecisions()];
        for (int i = 0; i < _ATN.getNumberOfDecisions(); i++) {
            _decisionToDFA[i] = new DFA(_ATN.getDecisionState(i), i);
        }
    }
}
