/*
 * Fragment that shows text passed through newInstance in a scrollable TextView, with a return
 * button that reports to an optional listener.
 */
package jp.co.dorvavio.dtalkercameratalk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 指定の文字列を表示する Fragment.
 * Use the {@link DTCA2_TextViewFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DTCA2_TextViewFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mText;
    private OnDTCA2_TextViewFragmentListener mListener;

    public interface OnDTCA2_TextViewFragmentListener {
        void onReturnButton();
    }

    /**
     * The listener is a plain field and is not kept in the arguments, so the host must set it
     * again whenever the fragment is recreated.
     */
    public void setOnListener(OnDTCA2_TextViewFragmentListener l) {
        mListener = l;
    }

    /**
     * The text goes into the arguments bundle so it survives recreation; onCreate reads
     * getArguments() without a null check, so instances need these arguments.
     */
    public static DTCA2_TextViewFragment newInstance(String text, String param2) {
        DTCA2_TextViewFragment fragment = new DTCA2_TextViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, text);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mText = getArguments().getString(ARG_PARAM1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dtca2_text_view, container, false);

        TextView textView = v.findViewById(R.id.textView);
        // The movement method lets the TextView scroll text that is taller than the view.
        textView.setMovementMethod(new ScrollingMovementMethod());
        textView.setText(mText);

        //[戻る]ボタン
        v.findViewById(R.id.button_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, the button does nothing.
                if (mListener != null) {
                    mListener.onReturnButton();
                }
            }
        });
        return v;
    }
}
