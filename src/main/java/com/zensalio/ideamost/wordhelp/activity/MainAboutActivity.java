/*
 * Shows the about screen, whose back icon closes it, with a title and a name line formatted with
 * the installed version name.
 */
package com.zensalio.ideamost.wordhelp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.githang.statusbar.StatusBarCompat;
import com.zensalio.ideamost.wordhelp.R;

/**
 * main--关于
 */
public class MainAboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_about);
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this,R.color.mainColor));
        ImageView returnImg=findViewById(R.id.returnImg);
        TextView titleText=findViewById(R.id.titleText);
        returnImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText.setText(R.string.activityMainLeftAbout);
        TextView nameText=findViewById(R.id.nameText);
        try {
            // The version name of this package fills the format argument of activityMainAboutName.
            // If the lookup throws, the trace is printed and the text stays as the layout set it.
            nameText.setText(String.format(getString(R.string.activityMainAboutName),getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
