/*
 * Holds one token's kind, chosen from TokenType, together with the strings sOriginal, sParsed and
 * sLeft.
 */
package cpu;

	public class Token {
		enum TokenType {
			TOKEN_REGISTER,
			TOKEN_IF,
			TOKEN_ADD,
			TOKEN_SUB,
			TOKEN_GOTO,
			TOKEN_NUMBER,
			TOKEN_NOTEQUAL, //!=
			TOKEN_EQUAL,	//==
			TOKEN_COMMENT,	//;
			TOKEN_SET,
			TOKEN_UNKNOWN
		}
		String sOriginal;
		TokenType tokenType;
		String sParsed;
		String sLeft;
	}
