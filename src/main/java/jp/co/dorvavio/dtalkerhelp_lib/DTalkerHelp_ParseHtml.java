/*
 * Converts HTML into plain text for speech with htmlToText, and hands text to a
 * DTalkerHelp_SentenceGetter that walks it sentence by sentence. htmlToText collapses spaces,
 * strips tags and turns A, IMG, INPUT, SELECT and RUBY into spoken labels or into "<LINK=...>" and
 * "<ALT=...>" markers. getSpeakableStr and getFindableStr later read those markers back.
 * getNowString, getNextString and getBackString take a range from the getter, store its spoken
 * form for getSpeakable, return its search form and refresh getHref as a side effect. release
 * drops the getter, so it must be the last call.
 */
package jp.co.dorvavio.dtalkerhelp_lib;

import android.content.Context;

import java.util.Locale;

import jp.co.dorvavio.dtalkerhelp_lib.DTalkerHelp_SentenceGetter.SpeakRange;

// HTMLをタグ等から切り離して話す(出力)文字列に変換する。
public class DTalkerHelp_ParseHtml {
    private static final boolean DBG = false;
    private static final boolean DBG1 = false;
    private static final String TAG="PARSEHTML";

    /**
     * Owns position, paging and sentence splitting; every navigation method here forwards to it.
     */
    private DTalkerHelp_SentenceGetter mSentence = null;
    /**
     * Null until setInnerText is called.
     */
    private String mEntireString = null;
    /**
     * True only after setCrlfMode(1); the constructor sets the getter's CRLF mode to 1 but leaves
     * this flag false.
     */
    private boolean mTextViewMode = false;
    /**
     * Refreshed only by getNowString, getNextString and getBackString, not by getNowRange or
     * paging.
     */
    private String mSpeakableStr = "";
    /**
     * Written by both helpers, and getFindableStr runs second, so getHref shows its value: null
     * when the range has no link marker.
     */
    private String mHref = "";
    /**
     * Set while htmlToText meets a TITLE tag and cleared at the start of each htmlToText call.
     */
    private String mTitleStr = "";

    /**
     * The getter starts in CRLF mode 1 and space mode 0 until the setters change them.
     */
    public DTalkerHelp_ParseHtml(Context context) {
        mSentence = new DTalkerHelp_SentenceGetter(context);
        mSentence.setCrlfMode(1);
        mSentence.setSpaceMode(0);
    }
    public void release() {
        if (mSentence != null) {mSentence.release();}
        mSentence = null;
    }
    public void setCrlfMode(int mode) {
        mTextViewMode = (mode == 1);
        mSentence.setCrlfMode(mode);
    }
    public void setSpaceMode(int mode) {
        mSentence.setSpaceMode(mode);
    }
    public void setSpeakingMode(int mode) {
        mSentence.setSpeakingMode(mode);
    }

    // 話す(出力)文字列に変換すべきHTMLをセットする。
    public void setInnerText(String html){
        mEntireString = html;
        mSentence.setSpeakingText(html, 0);
    }
    // セットした文字列の長さを取得する。
    public int getInnerTextSize() {
        return (mEntireString.length());
    }

    // 話す(出力)文字列を取得する。
    public String getSpeakable() {
        return (mSpeakableStr);
    }
    // リンクならhref等を取得する()
    public String getHref() { return(mHref);}
    // ページのタイトルを取得する.
    public String getTitle() { return(mTitleStr);}

    // 話す行数を取得する。
    public int getNowLineCnt() {
        return (mSentence.getNowLineCnt());
    }
    public int getNowSentenceCnt() {
        return (mSentence.getNowSentenceCnt());
    }
    public int getNowLetterCnt() {
        return (mSentence.getNowLetterCnt());
    }

    // 話す位置を出力文字列の先頭から数えて指定行に設定する。
    public void setNowLineCnt(int cnt) {
        mSentence.setNowLineCnt(cnt);
    }
    public void setNowSentenceCnt(int cnt) {
        mSentence.setNowSentenceCnt(cnt);
    }
    public void setNowLetterCnt(int cnt) {
        mSentence.setNowLetterCnt(cnt);
    }
    // 話す文を取得する。
    public SpeakRange getNowRange() {
        return (mSentence.getNowSpeaking());
    }
    public String getNowString() {
        String findableStr;
        SpeakRange nextArea = mSentence.getNowSpeaking();
        if (nextArea == null) {
            return(null);
        }
        // Speakable first, findable second: the second call overwrites mHref, so the order decides
        // what getHref returns.
        mSpeakableStr = getSpeakableStr(nextArea);
        findableStr = getFindableStr(nextArea);
        return(findableStr);
    }
    public String getNextString() {
        String findableStr;
        SpeakRange nextArea = mSentence.getNextSpeaking();
        if (nextArea == null) {
            return(null);
        }
        mSpeakableStr = getSpeakableStr(nextArea);
        findableStr = getFindableStr(nextArea);
        return(findableStr);
    }
    public String getBackString() {
        String findableStr;
        SpeakRange nextArea = mSentence.getBackSpeaking();
        if (nextArea == null) {
            return(null);
        }
        mSpeakableStr = getSpeakableStr(nextArea);
        findableStr = getFindableStr(nextArea);
        return(findableStr);
    }

    // １画面上に戻す。
    public SpeakRange pageUp() {
        return(mSentence.pageUp());
    }
    // １画面下げる.
    public SpeakRange pageDown() {
        return(mSentence.pageDown());
    }

    // 先頭にもどす
    public void setTop() {
        mSentence.setTop();
    }

    // 話す用の文字列を取得する.
    private String getSpeakableStr(SpeakRange nextArea) {
        String spkStr = null;
        // The range's separate spoken text wins; its display text is used only when that is null.
        spkStr = nextArea.getSpeak();
        if (spkStr == null) {
            spkStr = nextArea.getText();
        }
        // 処理の都合上、<LINK=>を使う
        int start = spkStr.indexOf("<LINK=");
        // The first ">" anywhere in the string is used, so a marker is found only if its ">" is
        // the first one, e.g. "<LINK=p.html>Top\n" gives mHref "p.html" and returns "リンク、Top".
        int end = spkStr.indexOf(">");
        mHref = null;
        if ((start >= 0) && (end > 0) && (end > start)) {
            mHref = spkStr.substring(start + ("<LINK=".length()), end);
            return("リンク、" + spkStr.substring(end + 1).replaceAll("\n",""));
        }
        // Same test for an image marker: "<ALT=logo>\n" becomes "画像説明、logo", while an empty alt
        // gives "画像" and drops any text after the marker.
        start = spkStr.indexOf("<ALT=");
        end = spkStr.indexOf(">");
        if ((start >= 0) && (end > 0) && (end > start)) {
            String altStr = spkStr.substring(start + ("<ALT=".length()), end);
            String text = spkStr.substring(end + 1);
            if (altStr.length() > 0) {spkStr = "画像説明、" + altStr + text;}
            else {spkStr = "画像";}
            return(spkStr.replaceAll("\n",""));
        }
        // Text with no marker is returned with its newlines kept.
        return(spkStr);
    }

    // 検索用の文字列を取得する.
    private String getFindableStr(SpeakRange nextArea) {
        String parent = null;
        String spkStr = null;
        // A non-empty parent string replaces the range's own text as the search source.
        parent = nextArea.getParent();
        spkStr = nextArea.getText();
        if (parent != null) {
            if (parent.length() > 0) {
                spkStr = parent;
            }
        }
        spkStr = spkStr.trim();
        // 処理の都合上、<LINK=>を使う
        int start = spkStr.indexOf("<LINK=");
        int end = spkStr.indexOf(">");
        mHref = null;
        // The link text is returned without the "リンク、" label, with newlines removed and trimmed.
        if ((start >= 0) && (end > 0) && (end > start)) {
            mHref = spkStr.substring(start + ("<LINK=".length()), end);
            String text = spkStr.substring(end + 1);
            text = text.replaceAll("\n","").trim();
            return(text);
        }
        start = spkStr.indexOf("<ALT=");
        end = spkStr.indexOf(">");
        // For an image marker only the text after it is returned, so "<ALT=logo>\n" gives an empty
        // string.
        if ((start >= 0) && (end > 0) && (end > start)) {
            String altStr = spkStr.substring(start + ("<ALT=".length()), end);
            String text = spkStr.substring(end + 1);
            text = text.replaceAll("\n","").trim();
            return(text);
        }
        spkStr = spkStr.replaceAll("\n","").trim();
        return(spkStr);
    }
    // HTMLは的確な文字列に変換する。
    // スペースは1つにする。
    // タグを除く。
    // Aタグはリンクと明記する。( <LINK= )
    // IMGタグは画像と説明する。( <ALT= )
    // INPUTタグはTYPE=で種類を読む。
    public String htmlToText(String html){
        StringBuilder sb = new StringBuilder();
        mTitleStr = "";
        // CR and tab are removed before anything else, so neither counts as a space or splits a
        // tag.
        String remainStr = html.replaceAll("\r","").replaceAll("\t","");
        int len = 0;
        int fromIndex = 0;
        String subStr;
        String subStr1;
        int top = 0;
        int start = -1;
        int end = -1;
        int next = 0;

        // スペースは全部１個にする。 "\t" / "\r" は除く
        StringBuilder sbSpace = new StringBuilder();
        len = remainStr.length();
        top = fromIndex;
        // Each run of two or more spaces becomes one: "a   b" finds the pair at 1, appends "a ",
        // skips spaces to index 4, then appends "b", giving "a b"; single spaces pass unchanged.
        for(; fromIndex < len; ){
            fromIndex = top;
            next = remainStr.indexOf("  ", fromIndex);
            // 見つかった.
            if (next >= 0) {
                subStr = remainStr.substring(fromIndex, next);
                sbSpace.append( subStr + " " );
                end = next;
                fromIndex = end;
                top = end;
                for (; fromIndex < len; ){
                    fromIndex = top;
                    char ch = remainStr.charAt(fromIndex);
                    if (ch != ' ') {
                        break;
                    }
                    fromIndex++;
                    top = fromIndex;
                }
                continue;
            }
            subStr = remainStr.substring(fromIndex);
            sbSpace.append( subStr );
            break;
        }
        remainStr = sbSpace.toString();
        // スペースは一つ(sbSpace)になった
        if (remainStr.indexOf("<") < 0)  {
            sb.append(remainStr);
        }
        else {
            // Each pass appends the text before the first tag, handles that tag and cuts the
            // string just past it; if the first ">" is missing or comes before the first "<", the
            // rest is appended as text and parsing stops.
            for( ; remainStr.length() > 0; ){
                start = remainStr.indexOf("<", 0);
                end = remainStr.indexOf(">", 0);
                if ((start >= 0) && (end > start)) {
                    // subStr1 keeps the whole tag body with its attributes for the attribute
                    // lookups; subStr is only the name up to the first space.
                    subStr1 = remainStr.substring(start + 1, end).trim();
                    top = subStr1.indexOf(" ");
                    if (top >= 0) { subStr = subStr1.substring(0, top); }
                    else { subStr = subStr1; }
                    // cut the tag name at a nested "<"..
                    top = subStr.indexOf("<");
                    if (top >= 0) { subStr = subStr.substring(0, top); }
                    // Text before the tag: in text-view mode a double newline is halved and the
                    // run is trimmed, otherwise newlines are removed; any non-empty run then ends
                    // in a newline, so each text run becomes its own line.
                    String beforeString = remainStr.substring(0, start);
                    beforeString = beforeString.replaceAll("\r", "");
                    if (mTextViewMode) {
                        beforeString = beforeString.replaceAll("\n\n","\n");
                    }
                    else {
                        beforeString = beforeString.replaceAll("\n","");
                    }
                    if (beforeString.length() > 0) {
                        if (mTextViewMode) {
                            sb.append(beforeString.trim());
                        }
                        else {
                            sb.append(beforeString);
                        }
                        sb.append("\n");
                    }
                    String tagStr = subStr.toUpperCase(Locale.ROOT);
                    // 閉じ">"の次へ進む
                    end++;
                    // Tags are matched by prefix, except A, which must match whole, so PRE takes
                    // the BR/P branch. Closing tags start with "/" and match nothing, so they are
                    // only dropped.
                    if (tagStr.startsWith("SCRIPT")) {
                        // start+6+1 points just past "<SCRIPT"; the script body is dropped by
                        // jumping to just past the matching close tag.
                        end = searchTagEnd(remainStr, start+6+1, "/SCRIPT");
                    }
                    else if (tagStr.startsWith("CAPTION")) {
                        end = searchTagEnd(remainStr, start+7+1, "/CAPTION");
                    }
                    else if (tagStr.startsWith("STYLE")) {
                        end = searchTagEnd(remainStr, start+5+1, "/STYLE");
                    }
                    else if (tagStr.startsWith("!--")) {
                        // A comment ends at the first "-->", whatever tags it holds.
                        next = remainStr.indexOf("-->", start+3+1);
                        end = (next >= 0) ? next+3 : remainStr.length();
                    }
                    else if (tagStr.startsWith("TITLE")) {
                        end = searchTagEnd(remainStr, start+5+1, "/TITLE");
                        // The title text is stored for getTitle and not added to the output.
                        mTitleStr = getInnerTextEx(remainStr, start+5+1, end);
                    }
                    else if (tagStr.startsWith("SELECT")) {
                        end = searchTagEnd(remainStr, start+6+1, "/SELECT");
                        // Only the label is spoken; the options inside are skipped along with the
                        // rest of the element.
                        sb.append("セレクトボックス、");
                    }
                    else if (tagStr.equals("A")) {
                        // The link text is the element's content with nested tags removed, e.g. <a
                        // href="p.html">Top</a> gives "<LINK=p.html>Top\n"; an empty href or one
                        // starting with "#" gives plain text, and empty link text adds nothing.
                        end = searchTagEnd(remainStr, start+1+1, "/A");
                        subStr = getInnerTextEx(remainStr, start+1+1, end);
                        String hrefStr = serchAttrInTag(subStr1, "HREF");
                        if (subStr.length() > 0) {
                            if ((hrefStr.length() > 0) && !(hrefStr.startsWith("#"))) {
                                subStr = "<LINK=" + hrefStr + ">" + subStr + "\n";
                            }
                            else {subStr = subStr + "\n";}
                            sb.append(subStr);
                        }
                    }
                    else if (tagStr.startsWith("IMG")) {
                        // An image always becomes a marker, "<ALT=>" when the alt attribute is
                        // missing.
                        subStr = serchAttrInTag(subStr1, "ALT");
                        subStr = "<ALT=" + subStr + ">\n";
                        sb.append(subStr);
                        // 画像はaltまで使う
                    }
                    else if (tagStr.startsWith("BR") || tagStr.startsWith("P")) {
                        // A newline is added only if the output does not already end in one, so
                        // repeated BR or P tags make no empty lines.
                        if (!sb.toString().endsWith("\n")) {
                            sb.append("\n");
                        }
                    }
                    else if (tagStr.startsWith("INPUT")) {
                        // <INPUT TYPE=BUTTON VALUE=" OK ">
                        subStr = serchAttrInTag(subStr1, "TYPE").toUpperCase(Locale.ROOT);
                        // TYPE values and CHECKED are compared in upper case. A missing TYPE counts
                        // as a text box, and an unknown type adds only the newline.
                        if (subStr.equals("TEXT") || (subStr.length() == 0)) {
                            sb.append("テキストボックス、");
                        }
                        else if (subStr.equals("PASSWORD")) {
                            sb.append("パスワード入力ボックス、");
                        }
                        else if (subStr.equals("CHECKBOX")) {
                            // CHECKED is searched for anywhere in the tag, in any case.
                            if (subStr1.toUpperCase(Locale.ROOT).indexOf("CHECKED") >= 0) {
                                sb.append("チェックドチェックボックス、");
                            }
                            else {
                                sb.append("チェックボックス、");
                            }
                        }
                        else if (subStr.equals("RADIO")) {
                            if (subStr1.toUpperCase(Locale.ROOT).indexOf("CHECKED") >= 0) {
                                    sb.append("ラジオボタン　オン、");
                            }
                            else {
                                sb.append("ラジオボタン、");
                            }
                        }
                        else if (subStr.equals("FILE")) {
                            sb.append("参照ボタン、");
                        }
                        else if (subStr.equals("SUBMIT")) {
                            sb.append("送信ボタン、");
                        }
                        else if (subStr.equals("RESET")) {
                            sb.append("リセットボタン、");
                        }
                        else if (subStr.equals("BUTTON")) {
                            sb.append("汎用ボタン、");
                        }
                        else if (subStr.equals("IMAGE")) {
                            sb.append("画像ボタン、");
                        }
                        if (!sb.toString().endsWith("\n")) {
                            sb.append("\n");
                        }
                    }
                    else if (tagStr.startsWith("RUBY")) {
                        // Only when the tag right after <ruby> is exactly RB is the base text up
                        // to the next "</" taken, glued to the text before it by removing one
                        // trailing newline, and the rest up to </RUBY> skipped; otherwise end
                        // stays just past <ruby> and the content is parsed normally.
                        next = remainStr.indexOf("<", end);
                        int close = remainStr.indexOf(">", next+1);
                        if ((next >= 0) && (close > next)) {
                             if (remainStr.substring(next+1, close).toUpperCase().equals("RB")) {
                                next = remainStr.indexOf("</", close);
                                subStr = remainStr.substring(close+1, next);
                                if ((sb.length() > 0) && (sb.charAt(sb.length()-1) == '\n')) {
                                    // 改行を取る!!
                                    sb.deleteCharAt(sb.length()-1);
                                 }
                                sb.append(subStr);
                            }
                            end = searchTagEnd(remainStr, start+4+1, "/RUBY");
                        }
                    }
                    // end now points past the handled tag, or past the skipped element for the
                    // jump branches.
                    remainStr = remainStr.substring(end);
                    continue;
                }
                subStr = remainStr.substring(0);
                sb.append(subStr);
                break;
            }
        }
        String outStr =  sb.toString();
        // Entities are replaced only after tags are stripped, so a decoded "<" is never taken for
        // a tag.
        // "&amp;" comes last, so "&amp;lt;" becomes the text "&lt;".
        outStr = outStr.replaceAll("&nbsp;"," ");
        outStr = outStr.replaceAll("&lt;", "<");
        outStr = outStr.replaceAll("&gt;", ">");
        outStr = outStr.replaceAll("&quot;", "\"");
        outStr = outStr.replaceAll("&amp;", "&");
        // Text-view mode collapses each run of newlines to one: "a\n\n\nb" appends "a\n", skips
        // the newlines to "b", and gives "a\nb".
        if (mTextViewMode) {
            len = outStr.length();
            top = 0;
            fromIndex = 0;
            StringBuilder sb1 = new StringBuilder();
            for(; fromIndex < len; ){
                fromIndex = top;
                next = outStr.indexOf( "\n" + "\n", fromIndex);
                // 見つかった.
                if (next >= 0) {
                    subStr = outStr.substring(fromIndex, next);
                    sb1.append( subStr + "\n");  // 連続した改行は1つにする
                    end = next;
                    fromIndex = end;
                    top = end;
                    for (; fromIndex < len; ){
                        fromIndex = top;
                        char ch = outStr.charAt(fromIndex);
                        if (ch != '\n') {
                            break;
                        }
                        fromIndex++;
                        top = fromIndex;
                    }
                    continue;
                }
                subStr = outStr.substring(fromIndex);
                sb1.append( subStr );
                break;
            }
            outStr = sb1.toString();
            return(outStr);
        }
        else {
            // Outside text-view mode the text is returned without this pass.
            return(outStr);
        }
    }

    // タグ内のテキストを取得する.
    private String getInnerTextEx(String htmlStr, int top, int end) {
        // Collects only characters lying between a ">" and the next "<" in [top, end); starting
        // just past the tag name, the first loop skips the opening tag's attributes. For <a
        // href="x">Hi</a> with top 2 the result is "Hi", and the closing tag adds nothing.
        int next = top;
        StringBuilder sb = new StringBuilder();
        for ( ; top < end; ) {
            for (;;) {
                next = top + 1;
                if ((top >= end) || htmlStr.substring(top, next).equals(">")) { break; }
                top = next;
            }
            if ((top < end) && htmlStr.substring(top, next).equals(">")) { top = next; }
            for (;;) {
                next = top + 1;
                if ((top >= end) || htmlStr.substring(top, next).equals("<")) { break; }
                sb.append(htmlStr.substring(top, next));
                top = next;
            }
            if ((top < end) && htmlStr.substring(top, next).equals("<")) { top = next; }
        }
        String outStr = sb.toString();
        return(outStr);
    }

    // タグ終了処理（end tag)を探して更新したtopを返す
    private int searchTagEnd(String htmlStr, int top, String end) {
        int start;
        int next;
        // Scans each tag from top and returns the index just past the first one whose upper-cased
        // body equals the end name exactly.
        while(htmlStr.length() > 0) {
            start = htmlStr.indexOf("<", top);
            next = htmlStr.indexOf(">", start+1);
            if ((start >= 0) && (next >= 0) && (start < next)) {
                if (htmlStr.substring(start+1, next).toUpperCase(Locale.ROOT).equals(end))
                { next++; return(next); }
                top = next+1;
                continue;
            }
            break;
        }
        // not closed end tag. ex <  />
        next = htmlStr.indexOf("/>", top);
        if (next >= 0) { next += 2; }
        else {next = top;}
        return(next);
    }

    // タグ内の属性値を取得する。
    private String serchAttrInTag(String argStr, String attrStr) {
        StringBuilder sb = new StringBuilder();
        // The name is searched for in an upper-case copy, but the value is cut from the original,
        // so its case is kept; a missing attribute returns an empty string.
        String inpStr = argStr.toUpperCase(Locale.ROOT);
        int index = inpStr.indexOf(attrStr);
        if (index >= 0) {
            String outStr =  argStr.substring(index + attrStr.length());
            // State 0 waits for "="; state 1 skips spaces and then opens a double-quoted value (2)
            // or starts an unquoted one (3); state 2 reads up to the closing double quote; state 3
            // stops at a space or ">". For TYPE in input type="checkbox" checked, the result is
            // "checkbox".
            for (int state = 0, i = 0, len = outStr.length(); i < len ; ) {
                String chStr;
                int i1 = i + 1;
                chStr = outStr.substring(i, i1);
                i = i1;
                if (state == 0) {
                    if (chStr.equals("=")) {state = 1;}
                }
                else if (state == 1) {
                    if(chStr.equals(" ")){continue;}
                    else {if (chStr.equals("\"")) { state = 2; }
                    else {sb.append(chStr);state = 3;} }
                }
                else if (state == 2) {
                    if(chStr.equals("\"")){break;}
                    sb.append(chStr);
                }
                else if (state == 3) {
                    if(chStr.equals(" ") || chStr.equals(">")){break;}
                    sb.append(chStr);
                }
            }
        }
        return(sb.toString());
    }

}
// EOF
