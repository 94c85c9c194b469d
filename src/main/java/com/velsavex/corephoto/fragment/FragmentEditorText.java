package com.velsavex.corephoto.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.velsavex.corephoto.R;

import java.util.Random;

/**
 * Full-screen text input; Done hands the text and a randomly picked style index to the listener.
 */
public class FragmentEditorText extends Fragment {
    /**
     * Number of text styles the style index is picked from.
     */
    protected int randomStyleCount = 1;
    private TextListener listener;

    public interface TextListener {
        void onTextConfirmed(String text, int colorIndex);
    }

    public void setListener(TextListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_editor_text, container, false);
        EditText editText = rootView.findViewById(R.id.editor_text_et);
        rootView.findViewById(R.id.editor_text_done).setOnClickListener(v -> {
            listener.onTextConfirmed(editText.getText().toString(), new Random().nextInt(randomStyleCount));
            getParentFragmentManager().popBackStack();
        });
        return rootView;
    }
}
