/*
 * Lets the user pick a public exam from a fixed set of buttons, saves that choice locally and
 * moves on to the quick bits screen. onCreate binds each TextView to its layout id and gives it a
 * click listener. Each listener passes a fixed exam id, category and name to
 * updateExamIdLocallyAndMoveForward. That method writes the three values to the private
 * "selectedExamData" preferences, starts RegistrationIntentService, and then opens
 * PublicQuickbitActivity. It finishes itself, so pressing back does not return here.
 */
package com.evlazo.screens.quickbits.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.gcm.RegistrationIntentService;

public class PublicExamSelectionctivity extends AppCompatActivity {
    /**
     * There is one view per selectable exam. Several layout ids are generic, so the mapping from
     * view to exam exists only in onCreate below.
     */
    TextView btCaCPT;
    TextView btCaIPCC;
    TextView btCaFINAL;

    TextView tvCSFound;
    TextView tvCSExec;
    TextView tvCSProf;

    TextView tvCMAFound;
    TextView tvCMAInter;
    TextView tvCMAFinal;

    TextView tvUPSCPre;
    TextView tvUPSCOpt;

    TextView tvBankingPO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_exam_selectionctivity);
        // The generic ids map as follows: button, button2 and bt_ca_final are the CA exams, and
        // button3 to button5 are the CS exams. Renaming a layout id must be matched here.
        btCaCPT = (TextView) findViewById(R.id.button);
        btCaIPCC = (TextView) findViewById(R.id.button2);
        btCaFINAL = (TextView) findViewById(R.id.bt_ca_final);
        tvCSFound = (TextView) findViewById(R.id.button3);
        tvCSExec = (TextView) findViewById(R.id.button4);
        tvCSProf = (TextView) findViewById(R.id.button5);
        tvCMAFound = (TextView) findViewById(R.id.bt_cma_foundation);
        tvCMAInter = (TextView) findViewById(R.id.bt_cma_intermediate);
        tvCMAFinal = (TextView) findViewById(R.id.bt_cma_final);
        tvUPSCPre = (TextView) findViewById(R.id.bt_upsc_pre);
        tvUPSCOpt = (TextView) findViewById(R.id.bt_upsc_opt);
        tvBankingPO = (TextView) findViewById(R.id.bt_banking);

        btCaCPT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The exam id is passed as a string and is stored as-is under selectedExamId. The
                // ids do not follow button order: the CA buttons use 1 to 3, the CS buttons 7 to 9
                // and the CMA buttons 4 to 6, so each value must be copied exactly.
                updateExamIdLocallyAndMoveForward("1", "CA", "CPT");
            }
        });
        btCaIPCC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateExamIdLocallyAndMoveForward("2", "CA", "IPCC");
            }
        });
        btCaFINAL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateExamIdLocallyAndMoveForward("3", "CA", "FINAL");
            }
        });

        tvCSFound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateExamIdLocallyAndMoveForward("7", "CS", "FOUNDATION");
            }
        });
        tvCSExec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateExamIdLocallyAndMoveForward("8", "CS", "EXECUTIVE");
            }
        });
        tvCSProf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateExamIdLocallyAndMoveForward("9", "CS", "PROFESSIONAL");
            }
        });

        tvCMAFound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateExamIdLocallyAndMoveForward("4", "CMA", "FOUNDATION");
            }
        });
        tvCMAInter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateExamIdLocallyAndMoveForward("5", "CMA", "EXECUTIVE");
            }
        });
        tvCMAFinal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateExamIdLocallyAndMoveForward("6", "CMA", "PROFESSIONAL");
            }
        });

        tvUPSCPre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The UPSC buttons use ids 16 and 28 and the banking button uses 22. The name
                // string given here is what gets saved as selectedExam.
                updateExamIdLocallyAndMoveForward("16", "UPSC", "Prelims and Mains");
            }
        });

        tvUPSCOpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateExamIdLocallyAndMoveForward("28", "UPSC", "Optional Papers");
            }
        });

        tvBankingPO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateExamIdLocallyAndMoveForward("22", "BANKING", "Banking Exams-Bank PO-Clerk");
            }
        });
    }

    /**
     * The three values are saved under fixed keys in the "selectedExamData" file, so any reader
     * must use the same file name and keys.
     */
    public void updateExamIdLocallyAndMoveForward(String examId, String examCategory, String examName) {
        SharedPreferences settings = getSharedPreferences("selectedExamData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("selectedExamCategory", examCategory);
        editor.putString("selectedExam", examName);
        editor.putString("selectedExamId", examId);
        // commit() writes synchronously, so the selection is already stored when the service and
        // the next screen are started below.
        editor.commit();
        Intent gcmIntent = new Intent(this, RegistrationIntentService.class);
        // The registration service is started again each time an exam is picked, not only the
        // first time.
        startService(gcmIntent);

        Intent intent = new Intent(this, PublicQuickbitActivity.class);
        startActivity(intent);
        // Finishing removes the selection screen from the back stack, so back from the quick bits
        // screen leaves the app flow instead of returning here.
        finish();
    }
}
