/*
 * A stand-in for the native library dtalkerlng-native-lib, written for this project.
 * It gives the four natives of jp.co.dorvavio.dtalkerlnglib.DTalkerLngLib that the code calls,
 * worked out from plain rules of its own on character classes and punctuation; it has no
 * dictionary and reads none.
 *
 * _getSentenceLength: how many UTF-16 units of the string make its first piece (文節-like):
 *   [opening brackets] [content] [hiragana] [closing punctuation and spaces]
 *   each part a run that may be empty, taken in this order; the piece ends before the first
 *   character that would go back to an earlier part.
 *   - opening brackets: 「『（([【〔［｛{〈《〘〖‘“｢
 *   - hiragana: ぁ..ゟ (okurigana and particles follow their content)
 *   - closing: 、。，．,.！!？?：:；;」』）)]】〕］｝}〉》〙〗’”…‥｡｣､ and spaces, tabs, line ends
 *   - ー, ｰ, combining marks, variation selectors and ZWJ/ZWNJ stay in the part they follow
 *   - . , ． ， : ： between two digits are content (3.14, 1,000, 12:30)
 *   - everything else is content: kanji, katakana, latin, digits, other symbols; a surrogate
 *     pair is one content character and is never split
 *   - spaces at the very start go with the piece that follows them
 *   So a non-empty string always gives at least 1 and never more than its length.
 *
 * _getSyosaiString: the detailed reading of the string's first character, for reading one
 *   character at a time: 「ひらがなの あ」「カタカナの ア」 (小さい for small kana),
 *   「半角カタカナの ｱ」「大文字の A」「小文字の a」「数字の 1」 (全角 before full-width latin and
 *   digits), 「漢字の 字」, names of common punctuation and spaces (読点, 句点, 空白, ...), and
 *   any other character as itself.
 *
 * _openDTalkerLng and _closeDTalkerLng have nothing to open or close and return 0.
 */
#include <jni.h>

enum { OPEN, CONTENT, HIRA, CLOSE, JOIN };

static int is_digit(jchar c)
{
	return (c >= '0' && c <= '9') || (c >= 0xFF10 && c <= 0xFF19);
}

static int is_space(jchar c)
{
	return c <= 0x20 || c == 0x00A0 || c == 0x3000;
}

static int is_high(jchar c)
{
	return c >= 0xD800 && c <= 0xDBFF;
}

static int is_low(jchar c)
{
	return c >= 0xDC00 && c <= 0xDFFF;
}

/* UTF-16 units of the character at s[i]: 2 for a surrogate pair, else 1 */
static int unit_len(const jchar *s, int i, int n)
{
	return (is_high(s[i]) && i + 1 < n && is_low(s[i + 1])) ? 2 : 1;
}

static int char_class(const jchar *s, int i, int n)
{
	jchar c = s[i];

	switch (c) {
	case 0x300C: case 0x300E: case 0xFF08: case '(': case '[': case 0x3010: case 0x3014:
	case 0xFF3B: case 0xFF5B: case '{': case 0x3008: case 0x300A: case 0x3018: case 0x3016:
	case 0x2018: case 0x201C: case 0xFF62:
		return OPEN;
	case '.': case ',': case 0xFF0E: case 0xFF0C: case ':': case 0xFF1A:
		if (i > 0 && i + 1 < n && is_digit(s[i - 1]) && is_digit(s[i + 1]))
			return CONTENT;
		return CLOSE;
	case 0x3001: case 0x3002: case '!': case 0xFF01: case '?': case 0xFF1F: case ';':
	case 0xFF1B: case 0x300D: case 0x300F: case 0xFF09: case ')': case ']': case 0x3011:
	case 0x3015: case 0xFF3D: case 0xFF5D: case '}': case 0x3009: case 0x300B: case 0x3019:
	case 0x3017: case 0x2019: case 0x201D: case 0x2026: case 0x2025: case 0xFF61:
	case 0xFF63: case 0xFF64:
		return CLOSE;
	case 0x30FC: case 0xFF70: case 0x3099: case 0x309A: case 0x200C: case 0x200D:
		return JOIN;
	}
	if (is_space(c))
		return CLOSE;
	if ((c >= 0x0300 && c <= 0x036F) || (c >= 0xFE00 && c <= 0xFE0F))
		return JOIN;
	if (c >= 0x3041 && c <= 0x309F)
		return HIRA;
	return CONTENT;
}

static int piece_length(const jchar *s, int n)
{
	int i = 0;
	int part = OPEN;

	while (i < n && is_space(s[i]))
		i++;
	while (i < n) {
		int c = char_class(s, i, n);
		if (c == JOIN)
			c = part;
		if (c < part)
			break;
		part = c;
		i += unit_len(s, i, n);
	}
	return i;
}

/* the full-size kana of a small one (ぁ → あ, ッ → ツ), 0 if c is not small */
static jchar big_kana(jchar c)
{
	jchar k = (c >= 0x30A1) ? 0x60 : 0;

	switch (c - k) {
	case 0x3041: case 0x3043: case 0x3045: case 0x3047: case 0x3049:
	case 0x3063: case 0x3083: case 0x3085: case 0x3087: case 0x308E:
		return c + 1;
	case 0x3095:
		return 0x304B + k;
	case 0x3096:
		return 0x3051 + k;
	}
	return 0;
}

static const struct {
	jchar c;
	const jchar *name;
} names[] = {
	{ 0x3001, u"読点" }, { 0xFF64, u"読点" }, { 0x3002, u"句点" }, { 0xFF61, u"句点" },
	{ 0xFF0C, u"コンマ" }, { ',', u"コンマ" }, { 0xFF0E, u"ピリオド" }, { '.', u"ピリオド" },
	{ 0xFF01, u"感嘆符" }, { '!', u"感嘆符" }, { 0xFF1F, u"疑問符" }, { '?', u"疑問符" },
	{ 0x30FB, u"中点" }, { 0xFF65, u"中点" }, { 0x30FC, u"長音" }, { 0xFF70, u"長音" },
	{ 0x3005, u"繰り返し記号" },
	{ 0x300C, u"かぎかっこ" }, { 0x300D, u"かぎかっことじ" },
	{ 0x300E, u"二重かぎかっこ" }, { 0x300F, u"二重かぎかっことじ" },
	{ 0xFF08, u"かっこ" }, { '(', u"かっこ" }, { 0xFF09, u"かっことじ" }, { ')', u"かっことじ" },
	{ ' ', u"空白" }, { 0x3000, u"全角空白" }, { '\t', u"タブ" }, { '\n', u"改行" }, { '\r', u"改行" },
};

static int append(jchar *out, int len, const jchar *str)
{
	while (*str)
		out[len++] = *str++;
	return len;
}

/* writes the reading of the character s[0..cl) into out and returns its length */
static int syosai(const jchar *s, int cl, jchar *out)
{
	jchar c = s[0];
	jchar big = 0;
	int len = 0;
	unsigned int i;

	for (i = 0; i < sizeof(names) / sizeof(names[0]); i++) {
		if (names[i].c == c)
			return append(out, 0, names[i].name);
	}
	if (cl == 2) {
		int cp = 0x10000 + ((c - 0xD800) << 10) + (s[1] - 0xDC00);
		if (cp >= 0x20000 && cp <= 0x3FFFF)
			len = append(out, len, u"漢字の ");
	} else if (c >= 0x3041 && c <= 0x3096) {
		len = append(out, len, u"ひらがなの ");
		big = big_kana(c);
	} else if (c >= 0x30A1 && c <= 0x30FA) {
		len = append(out, len, u"カタカナの ");
		big = big_kana(c);
	} else if (c >= 0xFF66 && c <= 0xFF9D) {
		len = append(out, len, u"半角カタカナの ");
	} else if ((c >= 0x3400 && c <= 0x4DBF) || (c >= 0x4E00 && c <= 0x9FFF)
			|| (c >= 0xF900 && c <= 0xFAFF) || c == 0x3007) {
		len = append(out, len, u"漢字の ");
	} else {
		jchar a = (c >= 0xFF01 && c <= 0xFF5E) ? c - 0xFEE0 : c;
		if (a != c && ((a >= 'A' && a <= 'Z') || (a >= 'a' && a <= 'z') || is_digit(a)))
			len = append(out, len, u"全角 ");
		if (a >= 'A' && a <= 'Z')
			len = append(out, len, u"大文字の ");
		else if (a >= 'a' && a <= 'z')
			len = append(out, len, u"小文字の ");
		else if (is_digit(a))
			len = append(out, len, u"数字の ");
	}
	if (big) {
		len = append(out, len, u"小さい ");
		out[len++] = big;
	} else {
		out[len++] = c;
		if (cl == 2)
			out[len++] = s[1];
	}
	return len;
}

JNIEXPORT jint JNICALL
Java_jp_co_dorvavio_dtalkerlnglib_DTalkerLngLib__1openDTalkerLng(JNIEnv *env, jobject obj,
		jstring path)
{
	return 0;
}

JNIEXPORT jint JNICALL
Java_jp_co_dorvavio_dtalkerlnglib_DTalkerLngLib__1closeDTalkerLng(JNIEnv *env, jobject obj)
{
	return 0;
}

JNIEXPORT jint JNICALL
Java_jp_co_dorvavio_dtalkerlnglib_DTalkerLngLib__1getSentenceLength(JNIEnv *env, jobject obj,
		jstring str)
{
	int n = (*env)->GetStringLength(env, str);
	const jchar *s = (*env)->GetStringChars(env, str, NULL);
	int len = piece_length(s, n);

	(*env)->ReleaseStringChars(env, str, s);
	return len;
}

JNIEXPORT jstring JNICALL
Java_jp_co_dorvavio_dtalkerlnglib_DTalkerLngLib__1getSyosaiString(JNIEnv *env, jobject obj,
		jstring str)
{
	int n = (*env)->GetStringLength(env, str);
	const jchar *s = (*env)->GetStringChars(env, str, NULL);
	jchar out[32];
	int len = 0;

	if (n > 0)
		len = syosai(s, unit_len(s, 0, n), out);
	(*env)->ReleaseStringChars(env, str, s);
	return (*env)->NewString(env, out, len);
}
