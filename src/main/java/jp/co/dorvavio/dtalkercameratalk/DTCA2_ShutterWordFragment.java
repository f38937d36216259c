/*
 * Runs the voice-shutter settings screen: a text field for the shutter word, five radio buttons
 * for a time value 0 to 4, a continuous-shooting switch, and a sorted list of saved words kept as
 * a string set in SharedPreferences. newInstance stores the starting values as arguments, onCreate
 * reads them into fields, and onCreateView loads the word set with getParameter before filling the
 * list and wiring the buttons. The add button and long-press delete change only the in-memory set
 * mWordList, which putParameter writes back on OK, cancel and onPause. The chosen word, time and
 * switch reach the caller only through the OnDTCA2_ShutterWordFragment callbacks.
 */
package jp.co.dorvavio.dtalkercameratalk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link DTCA2_ShutterWordFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DTCA2_ShutterWordFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Argument keys: param1 holds the word, param2 the time and param3 the continuous flag.
     */
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";

    private String mShutterWord;
    private int mShutterTime;
    private boolean mShutterContinuously;

    /**
     * Cleared in onPause, so clicks after that notify no one.
     */
    private OnDTCA2_ShutterWordFragment mListener;
    /**
     * Key of the saved word set inside the "DTCA_Camera2_Activity_param" preferences file.
     */
    protected final static String PREF_PHOTO_SHUTTER_WORD_LIST = "dtca_photo_shutter_word_list";
    /**
     * Null until getParameter runs in onCreateView; the list, the add and delete handlers and
     * putParameter all work on this one set.
     */
    private Set<String> mWordList = null;
    private ListView mListView;
    private EditText mEditText;

    public DTCA2_ShutterWordFragment() {
        // Required empty public constructor
    }

    public void setOnListener(OnDTCA2_ShutterWordFragment l) {
        mListener = l;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment DTCA2_ShutterWordFragment.
     */
    public static DTCA2_ShutterWordFragment newInstance(String word, int time, boolean cont) {
        // The values travel in the arguments bundle so onCreate can read them back.
        DTCA2_ShutterWordFragment fragment = new DTCA2_ShutterWordFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, word);
        args.putInt(ARG_PARAM2, time);
        args.putBoolean(ARG_PARAM3, cont);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mShutterWord = getArguments().getString(ARG_PARAM1);
            // Missing keys give time 0 and continuous false; a missing word gives null.
            mShutterTime = getArguments().getInt(ARG_PARAM2, 0);
            mShutterContinuously = getArguments().getBoolean(ARG_PARAM3, false);
        }
        // Needed so onPrepareOptionsMenu is called and can empty the menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Must run before the list is built below, since it fills mWordList.
        getParameter();

        // ツールバーの設定(メニュー以外)
        getActivity().setTitle("音声シャッター");

        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.fragment_dtca2__shutter_word, container, false);

        mEditText = v.findViewById(R.id.editText);
        mEditText.setText(mShutterWord);
        RadioGroup rg = v.findViewById(R.id.radioGroup);
        // Time 1 to 4 picks radioButton2 to radioButton5; any other value, e.g. 0 or 7, picks
        // radioButton.
        rg.check((mShutterTime == 1 ? R.id.radioButton2 :
                 (mShutterTime == 2 ? R.id.radioButton3 :
                  (mShutterTime == 3 ? R.id.radioButton4 :
                   (mShutterTime == 4 ? R.id.radioButton5 : R.id.radioButton)))));
        Switch sw = v.findViewById(R.id.switch1);
        sw.setChecked(mShutterContinuously);

        //[追加]ボタンクリック////////////////////////////////////////////////////////////
        v.findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String wrd = mEditText.getText().toString();
                // An empty field adds nothing and leaves the keyboard open.
                if (wrd.length()==0) return;
                // A word with both connector kinds comes back null and is not added, e.g.
                // "A及びBまたはC"; the set drops duplicates, so re-adding a saved word changes nothing.
                wrd = checkWord(wrd);
                if (wrd!=null) {
                    mWordList.add(wrd);
                }
                // The set has no order, so each redraw copies it into a list and sorts it.
                List<String> list = new ArrayList<>(mWordList);
                Collections.sort(list);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                        android.R.layout.simple_list_item_1, list);
                mListView.setAdapter(adapter);
                // EditText非表示
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                View focusView = getActivity().getCurrentFocus();
                // With no focused view a new View is made so getWindowToken has an object to be
                // called on.
                if (focusView == null) {
                    focusView = new View(getActivity());
                }
                // キーボードを閉じる
                inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
            }
        });

        //[戻る]ボタン//////////////////////////////////////////////////////////
        v.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Switch sw = v.findViewById(R.id.switch1);
                EditText et = v.findViewById(R.id.editText);
                String wrd = et.getText().toString();
                // A rejected word does not close the screen: every "または" and "又は" is removed and
                // the text put back, e.g. "A及びBまたはC" becomes "A及びBC", which passes on the next
                // press.
                String checked = checkWord(wrd);
                if (checked==null) {
                    if (wrd.contains("または")) {
                        wrd = wrd.replace("または", "");
                    }
                    if (wrd.contains("又は")) {
                        wrd = wrd.replace("又は", "");
                    }
                    et.setText(wrd);
                    return;
                }
                mShutterWord = checked;

                RadioGroup rg = v.findViewById(R.id.radioGroup);
                // Reverse of the mapping used to check a button; if none is checked (-1)
                // mShutterTime keeps its earlier value.
                switch (rg.getCheckedRadioButtonId()) {
                    case R.id.radioButton:  mShutterTime = 0;  break;
                    case R.id.radioButton2: mShutterTime = 1;  break;
                    case R.id.radioButton3: mShutterTime = 2;  break;
                    case R.id.radioButton4: mShutterTime = 3;  break;
                    case R.id.radioButton5: mShutterTime = 4;  break;
                }
                if (mListener != null) {
                    mListener.onReturnButton(sw.isChecked(), mShutterWord, mShutterTime);
                }
                // Saves only the word set; the word, time and switch state are handed over just by
                // onReturnButton above.
                putParameter();
                // EditText非表示
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                View focusView = getActivity().getCurrentFocus();
                if (focusView == null) {
                    focusView = new View(getActivity());
                }
                // キーボードを閉じる
                inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
            }
        });
        //[キャンセル]ボタン///////////////////////////////////////////////////////////
        v.findViewById(R.id.button_cansel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The word set is saved even on cancel, so words added or deleted here are kept.
                putParameter();
                if (mListener != null) {
                    mListener.onCanselButton();
                }
                // EditText非表示
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                View focusView = getActivity().getCurrentFocus();
                if (focusView == null) {
                    focusView = new View(getActivity());
                }
                // キーボードを閉じる
                inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
            }
        });


        // アイテムを表示//////////////////////////////////////////////////////////////
        mListView = v.findViewById(R.id.listview);
        List<String> list = new ArrayList<>(mWordList);
        Collections.sort(list);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getContext(), android.R.layout.simple_list_item_1, list);
        mListView.setAdapter(adapter);

        // Tapping a saved word copies it into the edit field; nothing is returned until OK.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                //クリックされた項目を取得
                String item = ((TextView)view).getText().toString();
                mEditText.setText(item);
            }
        });

        // A long press asks for confirmation; only OK removes the word from the set and rebuilds
        // the sorted list.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long l) {
                final String word = ((TextView)view).getText().toString();
                final AlertDialog.Builder ad = new AlertDialog.Builder(getContext());
                ad.setTitle(getString(R.string.menu_photo_sound_shutter_delete));
                ad.setMessage(word + " を削除します。\nよろしいですか？");
                ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The removal stays in memory until putParameter runs on OK, cancel or
                        // onPause.
                        mWordList.remove(word);
                        List<String> list = new ArrayList<>(mWordList);
                        Collections.sort(list);
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                                android.R.layout.simple_list_item_1, list);
                        mListView.setAdapter(adapter);
                    }
                });
                ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                ad.show();
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        return v;
    }


    @Override
    public void onPause() {
        // Saves the word set and drops the listener before the fragment pauses.
        putParameter();
        mListener = null;
        super.onPause();
    }

    /**
     * onReturnButton carries the switch state, the accepted word and the time 0 to 4;
     * onCanselButton carries nothing.
     */
    public interface OnDTCA2_ShutterWordFragment {
        void onCanselButton();
        void onReturnButton(boolean continuously, String word, int time);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Removes every options-menu item while this fragment is shown.
        menu.clear();
    }

    // A word containing both "および/及び" and "または/又は" is rejected (null)
    private String checkWord(String wrd) {
        // A word with only one connector kind is returned unchanged, e.g. "センター及び半分及び顔".
        if (wrd.contains("および") || wrd.contains("及び")) {
            if (wrd.contains("または") || wrd.contains("又は")) {
                return null;
            }
        }
        return wrd;
    }



    private void getParameter() {
        SharedPreferences restore = getActivity().getSharedPreferences(
                "DTCA_Camera2_Activity_param", Context.MODE_PRIVATE);
        // The five default words are used only when nothing is stored under the key; once a set
        // has been saved, even an empty one is returned instead.
        if (restore!=null) {
            Set<String> wordlist = new HashSet<String>();
            Collections.addAll(wordlist, new String[]{"シャッター", "はいチーズ", "はいポーズ",
                    "センター及び半分及び顔", "センター及び3分の１及び顔"});
            // A copy: the set that the preferences hand out must not be changed in place.
            mWordList = new HashSet<String>(restore.getStringSet(PREF_PHOTO_SHUTTER_WORD_LIST, wordlist));
        }
    }

    private void putParameter() {
        SharedPreferences save = getActivity().getSharedPreferences(
                "DTCA_Camera2_Activity_param", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = save.edit();
        // Stores the current set; commit writes it synchronously before returning.
        editor.putStringSet(PREF_PHOTO_SHUTTER_WORD_LIST, mWordList);
        editor.commit();
    }
}
