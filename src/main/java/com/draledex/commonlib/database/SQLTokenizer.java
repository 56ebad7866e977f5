package com.draledex.commonlib.database;

import com.draledex.commonlib.util.StringUtil;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;

public class SQLTokenizer extends StreamTokenizer {
	private int tLast = TT_EOF;
	private String query = null;
	private char quote = 0;

	public SQLTokenizer(Reader r) {
		super(r);
		resetSyntax();
		slashStarComments(true);
		slashSlashComments(true);
		eolIsSignificant(true);
	}

	public boolean hasMoreQuery() throws IOException {
		if (query == null) query = nextQuery(); 
		return query != null;
	}
	
	public String nextQuery() throws IOException {
		String rc = null;
		
		if (query != null) {
			rc = query;
			query = null;
			return rc;
		}
		
		StringBuffer buffer = new StringBuffer();
		
		while (nextToken() != TT_EOF) {
			switch (ttype) {
			case TT_EOL:
				buffer.append('\n');
				break;
			case TT_NUMBER:
				buffer.append(nval);
				break;
			case TT_WORD:
				buffer.append(sval);
				break;
			case '"':
			case '\'':
				if (quote == 0) {
					quote = (char) ttype;
				} else if (quote == ttype) {
					quote = 0;
				}
				
				buffer.append((char) ttype);
				break;
			case ' ':
				if (tLast != ' ') buffer.append(' ');
				break;
			case ';':
				// 따옴표 밖의 ;에서 쿼리를 나눈다
				if (quote != 0) {
					buffer.append((char) ttype);
				} else {
					String s = buffer.toString();
					buffer.setLength(0);
					if (StringUtil.assigned(s)) return s;
				}
				
				break;
			case '_':
			default:
				buffer.append((char) ttype);
			}
			
			tLast = ttype;
		}
		
		String s = buffer.toString();
		return StringUtil.assigned(s) ? s : rc;
	}

	public static void main(String[] args) throws Exception {
		FileReader fr = new FileReader("SQLTokenizer.sql");
		SQLTokenizer t = new SQLTokenizer(fr);
		int i = 0;
		
		while (t.hasMoreQuery()) {
			System.out.println(new StringBuffer("[").append(++i).append("]--------------------------\n").append(t.nextQuery()));
		}
	}
}
