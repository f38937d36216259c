/*
 * Splits a text body into three levels of speakable ranges: lines, the sentences of the current
 * line, and the single characters of the current sentence. A caller steps forward and back through
 * them at the level set by the speaking mode. setSpeakingText builds the whole line list through
 * getLineItem. The sentence list and the letter list are built lazily from the current line or
 * sentence, and are dropped whenever navigation moves at a coarser level. Each level has its own
 * cursor, where -1 means "before the first item". Nothing is returned until setSpeakingText has
 * run, and release calls closeDTalkerLng on the library that the constructor opened.
 */
package jp.co.dorvavio.dtalkerhelp_lib;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import jp.co.dorvavio.dtalkerlnglib.DTalkerLngLib;

/**
 * 読み上げ文を取得する
 * 
 */
public class DTalkerHelp_SentenceGetter {

	private static final String TAG = "SentGetter";
	private static final Boolean DBG = false;

	private DTalkerLngLib mDtLib = null;
	private int mCrlfFlg = 0; /* 改行の扱い 0:条件付きで区切る　1:改行で区切る */
	private int mSpaceFlg = 0; /* 空白の扱い 0:空白で区切らない 1:空白で区切る 2:空白・改行で区切らない */
	private Context mContext;

	// スタックデータ
	private ArrayList<SpeakRange> mLines; /* 読み上げ用行データをストック */
	/**
	 * Holds only the sentences of one line, and is null when they have not been built for the
	 * current line; the same applies to mLetters for the current sentence.
	 */
	private ArrayList<SpeakRange> mSentences; /* 読み上げ用文データをストック */
	private ArrayList<SpeakRange> mLetters; /* 読み上げ用文字データをストック */

	// ページ内カウント
	private int mLineCntA; /* 読み上げ用行取得カウンタ */
	/**
	 * Cursor convention for all three counters: -1 places the cursor before the first item, so the
	 * next step returns index 0; a value equal to the list size places it after the last item, so
	 * a back step returns the last item.
	 */
	private int mSentenceCntA; /* 読み上げ用文取得カウンタ */
	private int mLetterCntA; /* 読み上げ用文字取得カウンタ */

	private int mSpeakingMode;
	private static final int TOP = 0;
	private static final int BOTTOM = 1;

	/**
	 * 読み上げ文取得＆操作クラス
	 * 
	 * @param c
	 *            Context
	 */
	public DTalkerHelp_SentenceGetter(Context c) {

		mContext = c;
		// The library is opened here and stays open until release; getSentenceLength and
		// getSyosaiYomi depend on it.
		mDtLib = new DTalkerLngLib(mContext);
		mDtLib.openDTalkerLng();

		mLines = null;
		mLineCntA = 0;
		mSentences = null;
		mSentenceCntA = 0;
		mLetters = null;
		mLetterCntA = 0;
		mSpeakingMode = 0;
	}

	/** 開放処理 */
	public void release() {
		mDtLib.closeDTalkerLng();
		if (mLines != null) {
			mLines.clear();
			mLines = null;
		}
		if (mSentences != null) {
			mSentences.clear();
			mSentences = null;
		}
		if (mLetters != null) {
			mLetters.clear();
			mLetters = null;
		}
	}

	/** 現在の行カウンタを取得する */
	public int getNowLineCnt() {
		return mLineCntA;
	}

	/** 現在の文カウンタを取得する */
	public int getNowSentenceCnt() {
		return mSentenceCntA;
	}

	/** 現在の文字カウンタを取得する */
	public int getNowLetterCnt() {
		return mLetterCntA;
	}

	/** 行カウンタを設定する */
	public void setNowLineCnt(int cnt) {
		mLineCntA = cnt;
	}

	/** 文カウンタを設定する */
	public void setNowSentenceCnt(int cnt) {
		mSentenceCntA = cnt;
	}

	/** 文字カウンタを設定する */
	public void setNowLetterCnt(int cnt) {
		mLetterCntA = cnt;
	}

	/** 本文中の改行の扱いを返す。 0:条件付きで区切る 1:改行で区切る */
	public int getCrlfMode() {
		return mCrlfFlg;
	}

	/**
	 * 本文中の改行の扱いをセットする。 0:条件付きで区切る 1:改行で区切る
	 */
	public void setCrlfMode(int flg) {
		mCrlfFlg = flg;
	}

	/** スペースを改行扱いにする。 0:改行扱いにしない 1:改行扱い 2:飛ばすだけ */
	public int getSpaceMode() {
		return mSpaceFlg;
	}

	/** スペースを改行扱いにする。 0:改行扱いにしない 1:改行扱い 2:飛ばすだけ */
	public void setSpaceMode(int flg) {
		mSpaceFlg = flg;
	}

	/**
	 * 現在の読み上げモードを返す。 0:改行単位読み上げ　1:文章読み上げ 2:文字読み上げ
	 */
	public int getSpeakingMode() {
		return mSpeakingMode;
	}

	/**
	 * 読み上げモードを設定する。 0:改行単位読み上げ　1:文章読み上げ 2:文字読み上げ
	 */
	public void setSpeakingMode(int mode) {
		mSpeakingMode = mode;
		// Makes sure the finer list exists for the current line or sentence, so that switching
		// modes continues from where reading is. The finer cursor is then set to -1, so the next
		// getNextSpeaking returns the first sentence of the current line (mode 1) or the first
		// letter of the current sentence (mode 2), even when a list already existed.
		switch (mSpeakingMode) {
		case 1: /* 文読み上げモード */
			if (null == getNowSentence()) {
				SpeakRange line = getNowLine();
				if (null == line) {
					return;
				}
				setSentenceData(line, TOP);
			}
			mSentenceCntA = -1;
			break;

		case 2: /* 文字読み上げモード */
			if (null == getNowLetter()) {
				SpeakRange sentence = getNowSentence();
				if (null == sentence) {
					SpeakRange line = getNowLine();
					if (null == line) {
						return;
					}
					setSentenceData(line, TOP);
					sentence = getNowSentence();
				}
				setLetterData(sentence, TOP);
				getNowLetter();
			}
			mLetterCntA = -1;
			break;

		case 0: /* 改行単位読み上げモード */
		default:
			break;
		}
	}

	/**
	 * 読み上げテキストを行データに分割して設定する flg 0:句点区切り 1:空白区切り
	 */
	public void setSpeakingText(String body, int flg) {

		int line_size;
		int line_offset = 0;
		int line_max = 0;

		// body must not be null; an empty body yields an empty line list.
		line_max = body.length();

		ArrayList<SpeakRange> line_item = new ArrayList<SpeakRange>();
		line_item.clear();
		SpeakRange tempLine;

		/* 「、」「。」でカットして行データ保持 */
		while (line_offset < line_max) {
			// Each line starts where the previous one ended, so the lines cover the body without
			// gaps, and offsets are indexes into body. getLineItem always returns at least one
			// char while begin < end, so the loop ends.
			tempLine = getLineItem(body, line_offset, line_max, flg);
			if (tempLine == null) {
				break;
			}
			line_size = tempLine.length;
			line_offset += line_size;
			line_item.add(tempLine);
		}

		if (mLines != null) {
			mLines.clear();
		}
		mLines = line_item;
		mLineCntA = -1;

		if (mSentences != null) {
			mSentences.clear();
		}
		mSentences = null;
		mSentenceCntA = -1;

		if (mLetters != null) {
			mLetters.clear();
		}
		mLetters = null;
		mLetterCntA = -1;
	}

	/** 読み上げ位置を先頭に戻す */
	synchronized public void setTop() {

		if (mSentences != null) {
			mSentences.clear();
		}
		mSentences = null;

		if (mLetters != null) {
			mLetters.clear();
		}
		mLetters = null;

		mLineCntA = -1;
		mSentenceCntA = -1;
		mLetterCntA = -1;
		return;
	}

	/**
	 * 次の文字列を返す。 読み上げモードに応じた単位の次の文字列を取得する
	 */
	synchronized public SpeakRange getNextSpeaking() {
		SpeakRange tempNext;
		SpeakRange tempLine;

		// Moving to another line makes the sentence and letter lists stale, so they are dropped
		// and rebuilt on demand.
		if (mSpeakingMode == 0) { /* 改行を単位 */
			tempNext = getNextLine();
			if (null == tempNext) {
				return null;
			}
			if (mSentences != null) {
				mSentences.clear();
			}
			mSentences = null;
			if (mLetters != null) {
				mLetters.clear();
			}
			mLetters = null;

			return tempNext;

		}

		// 文章読み上げモード
		if (mSpeakingMode == 1) {
			/* 文章単位 */
			tempNext = getNextSentence();
			/* 文章があればそのまま返す */
			if (null != tempNext) {
				return tempNext;
			}
			/* 行データを作成 */
			tempLine = getNextLine();
			if (null == tempLine) {
				return null;
			}
			setSentenceData(tempLine, TOP);
			/* 最初の文データを返す */
			tempNext = getNextSentence();
			/* 文字データは無効にする */
			if (mLetters != null) {
				mLetters.clear();
			}
			mLetters = null;

			return tempNext;
		}

		// 文字読み上げモード
		if (mSpeakingMode == 2) {
			/* 文字単位 */
			tempNext = getNextLetter();
			/* 次文字があればそのまま返す */
			if (null != tempNext) {
				return tempNext;
			}
			tempNext = getNextSentence();
			/* 次文章があれば文字データを作成 */
			if (null == tempNext) {
				/* 行データを作成 */
				tempLine = getNextLine();
				if (null == tempLine) {
					return null;
				}
				setSentenceData(tempLine, TOP);
				tempNext = getNextSentence();
				if (null == tempNext) {
					return null;
				}
			}
			setLetterData(tempNext, TOP);
			tempNext = getNextLetter();

			return tempNext;
		}
		return null;
	}

	/**
	 * 前の文字列を返す。 読み上げモードに応じた単位の前の文字列を取得する
	 */
	synchronized public SpeakRange getBackSpeaking() {
		SpeakRange tempBack;
		SpeakRange tempLine;

		if (mSpeakingMode == 0) { /* 改行を単位 */
			tempBack = getBackLine();
			if (null == tempBack) {
				return null;
			}

			if (mSentences != null) {
				mSentences.clear();
			}
			mSentences = null;

			if (mLetters != null) {
				mLetters.clear();
			}
			mLetters = null;

			return tempBack;
		}

		// 文章読み上げモード
		if (mSpeakingMode == 1) { /* 文章単位 */
			tempBack = getBackSentence();
			/* 文章があればそのまま返す */
			if (null != tempBack) {
				return tempBack;
			}
			tempLine = getBackLine();
			if (null == tempLine) {
				return null;
			}
			// BOTTOM sets the sentence cursor to the list size, so getBackSentence lands on the
			// last sentence; for example, with 3 sentences the cursor goes to 3 and the back step
			// returns index 2.
			setSentenceData(tempLine, BOTTOM);
			tempBack = getBackSentence();
			if (mLetters != null) {
				mLetters.clear();
			}
			mLetters = null;

			return tempBack;
		}

		// 文字読み上げモード
		if (mSpeakingMode == 2) { /* 文字単位 */
			tempBack = getBackLetter();
			/* 前文字があればそのまま返す */
			if (null != tempBack) {
				return tempBack;
			}
			tempBack = getBackSentence();
			/* 前文章があれば文字データを作成 */
			if (null == tempBack) {
				/* 行データを作成 */
				tempLine = getBackLine();
				if (null == tempLine) {
					return null;
				}
				setSentenceData(tempLine, BOTTOM);
				tempBack = getBackSentence();
				if (null == tempBack) {
					return null;
				}
			}
			// The letters of the previous sentence are built with BOTTOM, so the first back step
			// returns its last character.
			setLetterData(tempBack, BOTTOM);
			tempBack = getBackLetter();
			return tempBack;
		}
		return null;
	}

	/** 現在指している文字列を返す。 読み上げモードに応じた単位の現在の文字列を取得する */
	public SpeakRange getNowSpeaking() {

		if (mSpeakingMode == 0) {
			return getNowLine();
		}

		if (mSpeakingMode == 1) {
			return getNowSentence();
		}

		if (mSpeakingMode == 2) {
			return getNowLetter();
		}
		return null;
	}

	/**
	 * ページアップ 文字読み上げの場合は1行戻して先頭の文に
	 */
	public SpeakRange pageUp() {
		SpeakRange tempBack = null;
		SpeakRange line = null;
		int item = 0;

		if (null == mLines) {
			return null;
		}

		// The jump is a tenth of the line count; for example, 35 lines jump 3 lines back. With
		// fewer than 10 lines, item is 0, so this moves a single line and keeps the existing
		// sentence and letter lists.
		item = mLines.size() / 10;
		// 文字読み上げの場合は1行単位
		if (mSpeakingMode == 2) {
			item = 1;
		}
		if (item == 0) {
			return getBackLine();
		}

		// The loop stops at the top; if the top is reached, tempBack ends as null.
		for (int j = item; j > 0; j--) {
			tempBack = getBackLine();
			if (null == tempBack) {
				break;
			}
		}

		if (mSentences != null) {
			mSentences.clear();
		}
		mSentences = null;
		if (mLetters != null) {
			mLetters.clear();
		}
		mLetters = null;

		/* 改行単位 */
		if (mSpeakingMode == 0) {
			return tempBack;
		}

		/* 文または文字単位 */
		line = getNowLine();
		if (null == line) {
			return null;
		}
		setSentenceData(line, TOP);
		if (mSpeakingMode == 2) {
			line = getNowSentence();
			setLetterData(line, TOP);
		}
		return line;

	}

	/**
	 * ページダウン 文字読み上げの場合は1行進めて先頭の文に
	 */
	public SpeakRange pageDown() {
		SpeakRange tempNext = null;
		SpeakRange line = null;
		int item = 0;

		if (null == mLines) {
			return null;
		}

		// Same tenth-of-lines jump as pageUp, forward. At the end, getNextLine keeps the cursor on
		// the last line, so getNowLine below still finds a line.
		item = mLines.size() / 10;
		// 文字読み上げの場合は1改行に切り替える
		if (mSpeakingMode == 2) {
			item = 1;
		}

		if (item == 0) {
			return getNextLine();
		}

		for (int j = item; j > 0; j--) {
			tempNext = getNextLine();
			if (null == tempNext) {
				break;
			}
		}

		if (mSentences != null) {
			mSentences.clear();
		}
		mSentences = null;
		if (mLetters != null) {
			mLetters.clear();
		}
		mLetters = null;

		/* 改行単位 */
		if (mSpeakingMode == 0) {
			return tempNext;
		}

		/* 文または文字単位 */
		line = getNowLine();
		if (null == line) {
			return null;
		}
		setSentenceData(line, TOP);
		if (mSpeakingMode == 2) {
			line = getNowSentence();
			setLetterData(line, TOP);
		}
		return line;

	}

	/*
	 * 以下、プライベート動作メソッド
	 */

	/** 一つ後の行を取得する */
	private SpeakRange getNextLine() {
		SpeakRange line = null;

		if (null == mLines) {
			return null;
		}

		// The cursor is incremented before the bound check. Past the end it is pinned to size-1,
		// so after the last line is read, a back step returns the second-to-last line.
		mLineCntA++;
		if (mLineCntA >= mLines.size()) {
			mLineCntA = mLines.size() - 1; /* 末尾に留める */
			return null;
		}

		line = mLines.get(mLineCntA);
		if (null == line) {
			return null;
		}
		return line;
	}

	/** 一つ前の行を取得する */
	private SpeakRange getBackLine() {
		SpeakRange line = null;

		if (null == mLines) {
			return null;
		}

		// Below 0 the cursor is pinned to 0, so repeated back steps at the top keep returning
		// null.
		mLineCntA--;
		if (mLineCntA < 0) {
			mLineCntA = 0; /* 先頭に留める */
			return null;
		}
		line = mLines.get(mLineCntA);
		if (null == line) {
			return null;
		}
		return line;
	}

	/** 現在の行を取得する */
	private SpeakRange getNowLine() {
		if (null == mLines) {
			return null;
		}

		if (mLines.size() == 0) {
			return null;
		}

		// This read changes the cursor from -1 to 0, so a later getNextLine returns index 1, not
		// 0.
		if (mLineCntA < 0) {
			mLineCntA = 0;
		}

		return mLines.get(mLineCntA);
	}

	/** 文字列を文で区切って読み上げてリンクデータを作成する */
	private void setSentenceData(SpeakRange line, int end) {

		if (null == mSentences) {
			mSentences = new ArrayList<SpeakRange>();
		}
		mSentences.clear();

		SpeakRange mf;
		String str = line.getText();
		int max = str.length();
		int offset = 0;
		int offset2 = 0;
		boolean linkflg = false;

		// indexOf(">") finds the first '>' in the line, so a tag is detected only when that first
		// '>' comes after the tag start; for example, "a>b<LINK=x>" is not treated as a tag.
		offset = str.indexOf("<LINK=");
		offset2 = str.indexOf(">");
		if (offset >= 0 && offset2 > 0 && offset2 > offset) {
			linkflg = true;
		}

		offset = str.indexOf("<ALT=");
		offset2 = str.indexOf(">");
		if (offset >= 0 && offset2 > 0 && offset2 > offset) {
			linkflg = true;
		}

		// A line holding a LINK or ALT tag is not split; it becomes a single sentence spanning the
		// whole line.
		if (linkflg) {
			mf = new SpeakRange();
			mf.offset = line.offset;
			mf.length = line.length;
			mf.text = line.getText();
			mf.speak = null;
			mf.parent = null;
			mSentences.add(mf);

		} else {
			offset = 0;

			// 文単位で分割する
			while (offset < max) {
				// getSentenceLength gives the length of the first sentence in the remaining text.
				// A result of 0 or less stops the loop, and any text after that point gets no
				// sentence. Offsets stay absolute by adding line.offset.
				offset2 = mDtLib.getSentenceLength(str.substring(offset));
				if (0 >= offset2) {
					break;
				}

				mf = new SpeakRange();
				mf.offset = line.offset + offset;
				mf.length = offset2;
				mf.text = str.substring(offset, offset + offset2);
				mf.speak = null;
				mf.parent = null;

				offset += mf.length;
				mSentences.add(mf);
			}

		}

		mSentenceCntA = -1;
		if (end == BOTTOM) {
			/* 終点カウンタなら終点をセット */
			mSentenceCntA = mSentences.size();
		}

	}

	/** 一つ後の文を取得する */
	private SpeakRange getNextSentence() {
		SpeakRange sentence = null;

		if (null == mSentences) {
			return null;
		}

		mSentenceCntA++;
		if (mSentenceCntA >= mSentences.size()) {
			mSentenceCntA = mSentences.size() - 1; /* 末尾に留める */
			return null;
		}

		sentence = mSentences.get(mSentenceCntA);
		if (DBG) {
			Log.e(TAG, "NEXT_SENT(" + mSentenceCntA + ")" + sentence.offset
					+ ":" + sentence.text);
		}

		return sentence;
	}

	/** 一つ前の文を取得する */
	private SpeakRange getBackSentence() {
		SpeakRange sentence = null;

		if (null == mSentences) {
			return null;
		}

		mSentenceCntA--;
		if (mSentenceCntA < 0) {
			mSentenceCntA = 0; /* 先頭に留める */
			return null;
		}
		sentence = mSentences.get(mSentenceCntA);
		if (DBG) {
			Log.e(TAG, "BACK_SENT(" + mSentenceCntA + ")" + sentence.offset
					+ ":" + sentence.text);
		}
		return sentence;
	}

	/** 現在の文を取得する */
	private SpeakRange getNowSentence() {
		SpeakRange line = null;

		/* 文データリストを作成 */
		if (null == mSentences) {
			line = getNowLine();
			if (null == line) {
				return null;
			}
			// The list is built lazily from the current line, and getNowLine may move the line
			// cursor from -1 to 0.
			setSentenceData(line, TOP);
		}

		if (mSentences.size() == 0) {
			return null;
		}

		// Changing the cursor from -1 to 0 means the next getNextSentence returns index 1.
		if (mSentenceCntA < 0) {
			mSentenceCntA = 0; /* 0以下の時は0にする */
		}
		return mSentences.get(mSentenceCntA);
	}

	/** 文字列を一文字ずつ区切って文字データを作成する */
	private void setLetterData(SpeakRange sentence, int end) {

		if (null == mLetters) {
			mLetters = new ArrayList<SpeakRange>();
		}
		mLetters.clear();

		int max;
		int offset;
		int offset2;
		int off;
		String str;
		String parentText;
		SpeakRange mf;

		off = 0;
		str = sentence.text;
		max = str.length();

		/* タグがあればタグの後から文字データにする */
		offset = str.indexOf("<LINK=");
		offset2 = str.indexOf(">");
		if (offset >= 0 && offset2 > 0 && offset2 > offset) {
			off = offset2 + 1;
		} else {
			offset = str.indexOf("<ALT=");
			offset2 = str.indexOf(">");
			if (offset >= 0 && offset2 > 0 && offset2 > offset) {
				off = offset2 + 1;
			}
		}
		// parent is the text of the current line, not of the sentence passed in, so every letter
		// carries its whole line.
		parentText = getNowLine().getText();
		while (off < max) {
			str.substring(off, off + 1);
			mf = new SpeakRange();
			// Each letter is one UTF-16 char. Its speak value is the reading that getSyosaiYomi
			// returns for that char.
			mf.offset = sentence.offset + off;
			mf.length = 1;
			mf.text = str.substring(off, off + 1);
			mf.speak = mDtLib.getSyosaiYomi(mf.getText());
			mf.parent = parentText;
			off += mf.length;
			mLetters.add(mf);
		}
		mLetterCntA = -1;
		if (end == BOTTOM) {
			mLetterCntA = mLetters.size();
		}

	}

	/** 一つ後の文字を取得する */
	private SpeakRange getNextLetter() {
		SpeakRange letter = null;

		if (null == mLetters) {
			return null;
		}

		// Same pin-at-the-end rule as getNextLine, applied to letters.
		mLetterCntA++;
		if (mLetterCntA >= mLetters.size()) {
			mLetterCntA = mLetters.size() - 1; /* 末尾に留める */
			return null;
		}

		letter = mLetters.get(mLetterCntA);
		if (DBG) {
			Log.e(TAG, "NEXT_LETR:" + letter.offset + ":" + letter.text);
		}

		return letter;
	}

	/** 一つ前の文字を取得する */
	private SpeakRange getBackLetter() {
		SpeakRange letter = null;

		if (null == mLetters) {
			return null;
		}

		mLetterCntA--;
		if (mLetterCntA < 0) {
			mLetterCntA = 0; /* 先頭に留める */
			return null;
		}

		letter = mLetters.get(mLetterCntA);
		if (DBG) {
			Log.e(TAG, "BACK_LETR:" + letter.offset + ":" + letter.text);
		}
		return letter;
	}

	/** 現在の文字を取得する */
	private SpeakRange getNowLetter() {
		SpeakRange sentence = null;

		/* 文字データリストを作成 */
		if (null == mLetters) {
			// Builds the letters lazily from the current sentence, which may itself build the
			// sentences from the current line.
			sentence = getNowSentence();
			if (null == sentence) {
				return null;
			}
			setLetterData(sentence, TOP);
		}

		if (mLetters.size() == 0) {
			return null;
		}

		if (mLetterCntA < 0) {
			mLetterCntA = 0; /* 0以下の時は0にする */
		}
		return mLetters.get(mLetterCntA);
	}

	/** 設定を参照して文字列先頭から1行データを作成する */
	private SpeakRange getLineItem(String str, int begin, int end, int flg) {

		SpeakRange ret;
		int pp;
		int pp2;
		int count = 0;

		if (begin >= end) {
			return null;
		}
		if (flg == 1) { /* 空白区切りなら「、」「。」をつけて行扱い ****/
			ret = new SpeakRange();
			// The check uses end, the full body length, not the remaining text, so any body under
			// 250 chars becomes a single line from begin to the end.
			if (end < 250) {
				ret.offset = begin;
				ret.length = end - begin;
				ret.text = str.substring(begin, begin + ret.length);
				ret.speak = null;
				ret.parent = null;
				return ret;
			}

			pp = begin;

			// 1行は最大250文字まで
			count = 0;
			// Takes at most 250 chars and stops right after the first split mark, which is
			// included in the line; for example, "abc.def" in a long body gives the line "abc."
			// with length 4.
			while (pp < end) {
				if (count >= 250) {
					break;
				}

				pp2 = str.codePointAt(pp);
				pp += 1;
				count += 1;

				// 読み上げ分割ポイント
				if (pp2 == 0xff61 || pp2 == 0xff64 /* 半角。、 */
				|| pp2 == 0x002e || pp2 == 0x002c /* 半角. 半角, */
				|| pp2 == 0x003a /* 半角コロン */
				) {
					break;
				}
			}

			ret.offset = begin;
			ret.length = pp - begin;
			ret.text = str.substring(begin, pp);
			ret.speak = null;
			ret.parent = null;
			return ret;
		}

		if (flg == 0) { /* 句点区切りなら「。」「、」をつけて行扱い **** */
			pp = begin;
			// The line ends just after 。、？！, which are included in it. mSpaceFlg 2 skips every
			// space and newline test. mSpaceFlg 1 also splits after a half-width, ideographic or
			// no-break space. mCrlfFlg then decides how CR and LF split the line.
			while (pp < end) {
				pp2 = str.codePointAt(pp);
				pp += 1;
				if (pp2 == 0x3002 /* 。 */|| pp2 == 0x3001 /* 、 */
						|| pp2 == 0xff1f/* ? */|| pp2 == 0xff01 /* ! */
				) {
					break;
				}
				if (mSpaceFlg == 2) { /* ** 空白・改行では区切らない */
					continue;
				}
				if (mSpaceFlg != 0 && (pp2 == 0x0020 || pp2 == 0x3000 /* 全角空白 */
						|| pp2 == 0x00a0)) {
					break;
				}
				/* 1:改行で区切る */
				if (mCrlfFlg == 1 && (pp2 == 0x000D || pp2 == 0x000A)) {
					break;
				}
				/*
				 * 0:次の文字が改行・半角空白・全角空白・数字・空白文字のときだけ改行で区切る
				 */
				if (mCrlfFlg == 0 && (pp2 == 0x000D || pp2 == 0x000A)
						&& end > pp) {
					int pp3 = str.codePointAt(pp);
					if (pp3 == 0x000D || pp3 == 0x000A || pp3 == 0x0020
							|| pp3 == 0x3000 || Character.isDigit(pp3)
							|| Character.isWhitespace(pp3)) {
						break;
					}
				}

			}

			/* 制御文字・半角空白・全角空白を飛ばす */
			if (pp < end) {
				int pp3 = str.codePointAt(pp);
				while (pp < end && pp3 > 0 && pp3 <= 0x0020 || pp3 == 0x3000) {
					pp++;
					if (pp < end) {
						pp3 = str.codePointAt(pp);
					} else {
						break;
					}
				}
			}

			ret = new SpeakRange();
			ret.offset = begin;
			ret.length = pp - begin;
			ret.text = str.substring(begin, begin + ret.length);
			ret.speak = null;
			ret.parent = null;
			return ret;
		}

		/* その他の区切り指定は残り全体を1行とする */
		ret = new SpeakRange();
		ret.offset = begin;
		ret.length = end - begin;
		ret.text = str.substring(begin, begin + ret.length);
		ret.speak = null;
		ret.parent = null;
		return ret;

	}

	/**
	 * Inner, non-static class, so an instance needs an enclosing getter. offset and length are
	 * char indexes into the body given to setSpeakingText. speak and parent are filled only for
	 * letters built by setLetterData; they are null for lines and sentences.
	 */
	public class SpeakRange {
		public int offset;
		public int length;
		public String text;
		public String speak;
		public String parent;

		public String getText() {
			return text;
		}

		public String getSpeak() {
			return speak;
		}

		public String getParent() {
			return parent;
		}
	}

}
