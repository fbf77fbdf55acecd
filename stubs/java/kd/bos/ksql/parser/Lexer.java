/*
 * Stand-in for the host's kd.bos.ksql.parser.Lexer: splits a KSQL script into tokens (words, quoted
 * strings, symbols) for the stand-in SqlParser; comments are skipped and a line holding only GO becomes ';'.
 */
package kd.bos.ksql.parser;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ksql.exception.ParserException;

public class Lexer {

    enum Kind { WORD, STRING, SYMBOL }

    static final class Token {
        final Kind kind;
        /** WORD and SYMBOL: the source text; STRING: the content without quotes */
        final String text;
        final int start;
        final int end;

        Token(Kind kind, String text, int start, int end) {
            this.kind = kind;
            this.text = text;
            this.start = start;
            this.end = end;
        }

        boolean is(String symbol) {
            return kind == Kind.SYMBOL && text.equals(symbol);
        }

        boolean isWord(String word) {
            return kind == Kind.WORD && text.equalsIgnoreCase(word);
        }
    }

    private final String source;

    public Lexer(String source) {
        this.source = source == null ? "" : source;
    }

    String getSource() {
        return source;
    }

    List<Token> tokenize() throws ParserException {
        List<Token> tokens = new ArrayList<>();
        String s = source;
        int n = s.length();
        int i = 0;
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '-' && i + 1 < n && s.charAt(i + 1) == '-') {
                while (i < n && s.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
                int close = s.indexOf("*/", i + 2);
                if (close < 0) {
                    throw new ParserException("unclosed comment at " + i);
                }
                i = close + 2;
            } else if (c == '\'' || ((c == 'N' || c == 'n') && i + 1 < n && s.charAt(i + 1) == '\'')) {
                int start = i;
                i = s.indexOf('\'', i) + 1;
                StringBuilder text = new StringBuilder();
                while (true) {
                    if (i >= n) {
                        throw new ParserException("unclosed string at " + start);
                    }
                    char d = s.charAt(i++);
                    if (d == '\'') {
                        if (i < n && s.charAt(i) == '\'') {
                            text.append('\'');
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        text.append(d);
                    }
                }
                tokens.add(new Token(Kind.STRING, text.toString(), start, i));
            } else if (c == '"' || c == '`' || c == '[') {
                char closeChar = c == '[' ? ']' : c;
                int close = s.indexOf(closeChar, i + 1);
                if (close < 0) {
                    throw new ParserException("unclosed identifier at " + i);
                }
                tokens.add(new Token(Kind.WORD, s.substring(i, close + 1), i, close + 1));
                i = close + 1;
            } else if (isWordChar(c)) {
                int start = i;
                while (i < n && isWordChar(s.charAt(i))) {
                    i++;
                }
                String word = s.substring(start, i);
                if (word.equalsIgnoreCase("GO") && aloneOnLine(start, i)) {
                    tokens.add(new Token(Kind.SYMBOL, ";", start, i));
                } else {
                    tokens.add(new Token(Kind.WORD, word, start, i));
                }
            } else {
                tokens.add(new Token(Kind.SYMBOL, String.valueOf(c), i, i + 1));
                i++;
            }
        }
        return tokens;
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == '@' || c == '.';
    }

    private boolean aloneOnLine(int start, int end) {
        for (int i = start - 1; i >= 0 && source.charAt(i) != '\n'; i--) {
            if (!Character.isWhitespace(source.charAt(i))) {
                return false;
            }
        }
        for (int i = end; i < source.length() && source.charAt(i) != '\n'; i++) {
            if (!Character.isWhitespace(source.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
