/*
 * Edits a single user-info field and returns the new value to the caller. The title and current
 * value arrive as "title" and "hint" extras. UserInfoActivity's tag chooses the input shown: free
 * text by default, a two-choice radio group for "sex", or a date picker for "birthday". The choice
 * is recorded in status, which the right title button's handler reads to build the answer. That
 * handler returns the answer under "updateinfo" with result code 100 and finishes.
 */
package com.lorvitec.pillbox.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.db.interfaces.MyAction;

/**
 * 修改用户信息界面
 */

public class UpdateUserInfoActivity extends Activity {

    private Button mTitleLeftButton;
    private Button mTitleRigthtButton;
    private TextView mTitleText;
    public MyAction updateUserInfoAction = null;
    private EditText et_updateinfo;
    Handler handler = new Handler();
    private RadioGroup radioGroup;
    private RadioButton radiobutton1;
    private RadioButton radiobutton2;
    private DatePicker datePicker;
    /**
     * 0 means the text box, 1 the sex radio group and 2 the date picker. It is set once in
     * onCreate and read only by the OK button.
     */
    int status = 0;
    /**
     * The tag that selects the input mode is read through this instance.
     */
    UserInfoActivity userInfoActivity = new UserInfoActivity();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_userinfo);
        et_updateinfo =  (EditText) findViewById(R.id.et_updateinfo);
        mTitleLeftButton = (Button) findViewById(R.id.bt_fragment_title_left);
        mTitleRigthtButton = (Button) findViewById(R.id.bt_fragment_title_right);
        mTitleText = (TextView) findViewById(R.id.tv_fragment_title_text);
        radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        radiobutton1 = (RadioButton) findViewById(R.id.radiobutton1);
        radiobutton2 = (RadioButton) findViewById(R.id.radiobutton2);
        datePicker = (DatePicker) findViewById(R.id.datepicker) ;
        // With the left button hidden, the screen is left through the OK button or the system back
        // action.
        mTitleLeftButton.setVisibility(View.INVISIBLE);
        mTitleRigthtButton.setText(getResources().getString(R.string.input_ok));
        //接收传入的数据
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The caller must pass extras; otherwise bundle is null and this line throws.
        String title = bundle.getString("title"); //获取标题

        mTitleText.setText(title);//设置本view的title
        String hint = (String) bundle.get("hint");//获取原信息
        et_updateinfo.setText(hint);//设置原信息为默认展示
        // hint must be non-null. The cursor goes after the last character, e.g. a hint of "Tom"
        // puts it at 3.
        et_updateinfo.setSelection(hint.length());

        //对于选择界面，选择框和日期框要处理
        if(userInfoActivity.tag=="sex")
        {
            et_updateinfo.setVisibility(View.GONE);
            radioGroup.setVisibility(View.VISIBLE);
            // Only an exact match with the woman string checks the second button; any other value
            // leaves the layout's default selection.
            if (hint.equals(getResources().getString(R.string.woman)))
                radiobutton2.setChecked(true);
            status =1;
        }
        else if(userInfoActivity.tag=="birthday")
        {
            et_updateinfo.setVisibility(View.GONE);
            // The picker is not preset from hint, so it starts at its own initial date.
            datePicker.setVisibility(View.VISIBLE);
            status = 2;
        }

        //为确定按钮加上事件监听
        mTitleRigthtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String currenttime = "";
                String updateinfo;
                // In text mode the text is returned exactly as typed, even if it is empty.
                if(status==0)
                {
                    updateinfo = et_updateinfo.getText().toString();
                }else if(status == 1){
                    // Exactly one of the two strings is returned: the man string when the first
                    // button is checked, otherwise the woman string.
                    if(radiobutton1.isChecked()==true)
                        updateinfo = getResources().getString(R.string.man);
                    else
                        updateinfo = getResources().getString(R.string.woman);
                }else{
                    // getMonth is zero-based, hence the +1. Only the month gets a leading zero:
                    // year 2020, month index 2, day 5 gives "2020-03-5".
                    if(datePicker.getMonth()+1<10)
                    currenttime =datePicker.getYear()+"-0"+(+datePicker.getMonth()+1)+"-"+datePicker.getDayOfMonth();
                    else currenttime =datePicker.getYear()+"-"+(+datePicker.getMonth()+1)+"-"+datePicker.getDayOfMonth();
                    updateinfo = currenttime;
                }

                //数据是使用Intent返回
                Intent intent = new Intent();
                //把返回数据存入Bundle
                Bundle bundle = new Bundle();
                // The caller reads the answer under "updateinfo". The result code set below is 100
                // rather than RESULT_OK, so onActivityResult must test for 100.
                bundle.putString("updateinfo", updateinfo);
                intent.putExtras(bundle);
                //设置返回数据
                UpdateUserInfoActivity.this.setResult(100, intent);
                //关闭Activity
                UpdateUserInfoActivity.this.finish();
            }
        });

    }
}
