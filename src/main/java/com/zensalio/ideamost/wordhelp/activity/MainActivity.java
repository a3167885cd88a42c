/*
 * Hosts the three bottom tabs of the main screen, each a fragment placed in contentLayout. The tab
 * listener hides every existing fragment, then shows the chosen one or creates and adds it on
 * first use, and resetTab highlights that tab's icon and label according to the index field. After
 * recreation the restored fragments are picked up again before a simulated click selects the first
 * tab. Back must be pressed twice within two seconds to reset the app state and end the process.
 */
package com.zensalio.ideamost.wordhelp.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.githang.statusbar.StatusBarCompat;
import com.zensalio.ideamost.wordhelp.R;
import com.zensalio.ideamost.wordhelp.fragment.TabBookFragment;
import com.zensalio.ideamost.wordhelp.fragment.TabIndexFragment;
import com.zensalio.ideamost.wordhelp.fragment.TabMyFragment;
import com.zensalio.ideamost.wordhelp.util.ApplicationAttrs;

import java.util.List;

/**
 * 登录后
 */
public class MainActivity extends BaseActivity{
    private Context context;
    private FragmentManager fm;
    private TabIndexFragment mainIndexFragment;
    private TabBookFragment mainBookFragment;
    private TabMyFragment mainMyFragment;

    private ImageView tabIndexImg,tabBookImg,tabMyImg;
    private TextView tabIndexText,tabBookText,tabMyText;
    /**
     * Selected tab: 1 index, 2 book, 3 my. The listener sets it before resetTab reads it.
     */
    private int index=1;
    /**
     * Time of the last back press that showed the exit hint. Starting at 0 makes the first press
     * always show the hint.
     */
    private long exitTime=0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this,R.color.white));
        context=this;
        LinearLayout tabIndexLayout=findViewById(R.id.tabIndexLayout),tabBookLayout=findViewById(R.id.tabBookLayout),tabMyLayout=findViewById(R.id.tabMyLayout);
        tabIndexImg=findViewById(R.id.tabIndexImg);tabBookImg=findViewById(R.id.tabBookImg);tabMyImg=findViewById(R.id.tabMyImg);
        tabIndexText=findViewById(R.id.tabIndexText);tabBookText=findViewById(R.id.tabBookText);tabMyText=findViewById(R.id.tabMyText);

        tabIndexLayout.setOnClickListener(tabListener);
        tabBookLayout.setOnClickListener(tabListener);
        tabMyLayout.setOnClickListener(tabListener);
        fm=this.getSupportFragmentManager();
        // After recreation the fragment manager restores the fragments itself. Reusing the
        // restored tab fragments keeps a click from adding a second copy of any of them.
        if(null!=savedInstanceState){
            List<Fragment> fragments = fm.getFragments();
            for(Fragment f:fragments){
                // Matches by simple class name, so a restored fragment of any other class is left
                // untouched.
                if(f.getClass().getSimpleName().equals(TabIndexFragment.class.getSimpleName())){
                    mainIndexFragment=(TabIndexFragment) f;
                }else if(f.getClass().getSimpleName().equals(TabBookFragment.class.getSimpleName())){
                    mainBookFragment=(TabBookFragment) f;
                }else if(f.getClass().getSimpleName().equals(TabMyFragment.class.getSimpleName())){
                    mainMyFragment=(TabMyFragment) f;
                }
            }
        }
        // Selects the first tab on every start, showing the restored fragment or creating a new
        // one.
        tabIndexLayout.performClick();
    }
    /**
     * Initialised with the instance, so it already exists when onCreate registers it.
     */
    private View.OnClickListener tabListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FragmentTransaction transaction=fm.beginTransaction();
            // Hiding all created fragments first leaves only the one chosen below visible.
            hideFragments(transaction);
            switch (view.getId()){
                case R.id.tabIndexLayout:
                    index=1;
                    resetTab();
                    // Fragments are created on first selection and kept afterwards, so later tab
                    // switches only hide and show them.
                    if(mainIndexFragment==null){
                        mainIndexFragment=TabIndexFragment.newInstance();
                        transaction.add(R.id.contentLayout,mainIndexFragment);
                    }else{
                        transaction.show(mainIndexFragment);
                    }
                    break;
                case R.id.tabBookLayout:
                    index=2;
                    resetTab();
                    if(mainBookFragment==null){
                        mainBookFragment=TabBookFragment.newInstance();
                        transaction.add(R.id.contentLayout,mainBookFragment);
                    }else{
                        transaction.show(mainBookFragment);
                    }
                    break;
                case R.id.tabMyLayout:
                    index=3;
                    resetTab();
                    if(mainMyFragment==null){
                        mainMyFragment=TabMyFragment.newInstance();
                        transaction.add(R.id.contentLayout,mainMyFragment);
                    }else{
                        transaction.show(mainMyFragment);
                    }
                    break;
            }
            // Allows the commit even after state has been saved, at the cost that such a change
            // may be lost on restore.
            transaction.commitAllowingStateLoss();
        }
    };
    private void resetTab(){
        // Every tab is first drawn grey with its plain icon, then the one matching index gets its
        // hit icon and red label. An index outside 1 to 3 leaves all tabs grey.
        tabIndexImg.setImageResource(R.drawable.activity_main_tab_index);tabBookImg.setImageResource(R.drawable.activity_main_tab_book);tabMyImg.setImageResource(R.drawable.activity_main_tab_my);
        tabIndexText.setTextColor(ContextCompat.getColor(context,R.color.c999999));tabBookText.setTextColor(ContextCompat.getColor(context,R.color.c999999));
        tabMyText.setTextColor(ContextCompat.getColor(context,R.color.c999999));
        switch (index){
            case 1:
                tabIndexImg.setImageResource(R.drawable.activity_main_tab_index_hit);
                tabIndexText.setTextColor(ContextCompat.getColor(context,R.color.mainColorRed));
                break;
            case 2:
                tabBookImg.setImageResource(R.drawable.activity_main_tab_book_hit);
                tabBookText.setTextColor(ContextCompat.getColor(context,R.color.mainColorRed));
                break;
            case 3:
                tabMyImg.setImageResource(R.drawable.activity_main_tab_my_hit);
                tabMyText.setTextColor(ContextCompat.getColor(context,R.color.mainColorRed));
                break;
        }
    }

    private void hideFragments(FragmentTransaction transaction){
        if(mainIndexFragment!=null){
            transaction.hide(mainIndexFragment);
        }
        if(mainBookFragment!=null){
            transaction.hide(mainBookFragment);
        }
        if(mainMyFragment!=null){
            transaction.hide(mainMyFragment);
        }
    }
    /**
     * 按下返回执行
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK&& KeyEvent.ACTION_DOWN==event.getAction()){
            // Example: a press at t=10000 with exitTime 0 shows the hint and records 10000. A
            // second press at 11500, 1500 ms later, exits; at 12500 it would show the hint again.
            if((System.currentTimeMillis()-exitTime)>2000){
                Toast.makeText(context,R.string.activityMainExit, Toast.LENGTH_SHORT).show();
                exitTime=System.currentTimeMillis();
            }else{
                // resetApp clears the app state before System.exit ends the process.
                ApplicationAttrs.getInstance().resetApp();
                System.exit(0);
            }
            // Consumes the back key, so the activity is not finished in the usual way.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        context=null;tabIndexImg=null;tabBookImg=null;tabMyImg=null;tabIndexText=null;tabBookText=null;tabMyText=null;
        super.onDestroy();
    }
}
