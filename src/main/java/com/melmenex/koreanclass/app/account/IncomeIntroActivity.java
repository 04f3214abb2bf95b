/*
 * Static help screen explaining how users can earn income through course referrals or by teaching.
 * onCreate sets the title and puts the fixed text into the intro view, and start opens the screen
 * from a given Context.
 */
package com.melmenex.koreanclass.app.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.mellatec.common.activity.StickActionBarActivity;

/**
 * 全民赚钱说明.
 */
public class IncomeIntroActivity extends StickActionBarActivity {

    /**
     * Paragraphs are indented with two tab characters and separated by blank lines. The view
     * displays the text exactly as written.
     */
    private final static String INTRO = "\n" +
            "\t\t在韩语教室，你可以通过成为代理或者授课老师来获得收入。" +
            "报名参加课程的学员将自动获得韩语教室的课程代理资格，您可以向朋友/同事/同学推荐我们的培训课程来获得收入，每" +
            "推荐成功一位，将能获得不低于50元的代理奖励金。\n" +
            "\n" +
            "\t\t您可以随时查询您的收入明细，由于银行结算的问题，可能会存在收入延迟到账问题。\n" +
            "\n" +
            "\t\t感谢您对韩语教室的贡献，如果您对收入明细有任何疑问，请随时联系我们的工作人员。\n" +
            "\n" +
            "\t\t联系电话：000-0000-0000\n";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("说明");
        setContentView(R.layout.income_intro_layout);
        TextView introView = (TextView) findViewById(R.id.intro);
        introView.setText(INTRO);
    }

    /**
     * Opens the screen with startActivity, without expecting a result.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context,IncomeIntroActivity.class));
    }
}
