package com.velrozo.muell;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.velrozo.muell.listadapters.FAQAdapter;

public class FaqFragment extends ListFragment{

    /**
     * Empty by default so the adapter still gets an array when there is no town or no FAQ.
     */
    private String[] questions = new String[0];

    /**
     *
     * @param inflater - the layoutInflater, which allows us to connect xml layouts with java code)
     * @param container - viewgroup, holds the inflatet view
     * @param savedInstanceState - the MainActivities bundle from onCreate()
     * @return a view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_faq, container, false);
    }
    
    /**
     *
     * @param l (ListView) 
     * @param v (View)
     * @param position 
     * @param id
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	
        showAnswer(position);
    }    
    
    /**
     *
     * @param position (int)
     */
    public void showAnswer(int position){      
        Intent showDetailsIntent = new Intent(getActivity(), ShowDetailActivity.class);
        // position indexes getFaq() directly, matching questions, which was built in the same
        // order. The extra is {question, answer}.
        showDetailsIntent.putExtra("details",new String[]{ ApplicationData.getSelectedTownData().getFaq().get(position).getQuestion(), ApplicationData.getSelectedTownData().getFaq().get(position).getAnswer()});
        startActivity(showDetailsIntent);        
    }

    /**
     *
     * @param savedInstanceState
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (ApplicationData.getSelectedTownData() != null && ApplicationData.getSelectedTownData().getFaq() != null) {
            // Questions are copied once here; the list shows this snapshot.
            questions = new String[ApplicationData.getSelectedTownData().getFaq().size()];
            for (int i = 0; i < questions.length; i++) {
                questions[i] = ApplicationData.getSelectedTownData().getFaq().get(i).getQuestion();
            }
        }

        setListAdapter(new FAQAdapter(getActivity(), R.layout.faq_item, questions));
        // Zero divider height hides the ListView's default dividers.
        getListView().setDividerHeight(0);
    }
}
