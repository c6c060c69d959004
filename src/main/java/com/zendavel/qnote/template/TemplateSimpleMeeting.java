/*
 * Builds the HTML body of a simple meeting note from a form view. It reads fourteen EditText
 * inputs and writes each one into div, ol, ul or checkbox markup, most of them after a label from
 * the resources. When an input is blank after trimming, a placeholder resource is written in its
 * place, so no section is ever empty. The last three items are wrapped in checkbox inputs, so they
 * render as tick-box lines.
 */
package com.zendavel.qnote.template;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.zendavel.qnote.R;

public class TemplateSimpleMeeting {
    public static String getXML (Context context, View v) {
        // Input ids 1 to 6 are the header fields. Ids 7, 10 and 14 have no input, because those
        // numbers are only section headings in the markup built below.
        EditText etTitle = (EditText)v.findViewById(R.id.template_simple_meeting_1);
        EditText etAttendees = (EditText)v.findViewById(R.id.template_simple_meeting_2);
        EditText etStartTime = (EditText)v.findViewById(R.id.template_simple_meeting_3);
        EditText etEndTime = (EditText)v.findViewById(R.id.template_simple_meeting_4);
        EditText etLocation = (EditText)v.findViewById(R.id.template_simple_meeting_5);
        EditText etChairperson = (EditText)v.findViewById(R.id.template_simple_meeting_6);

        // Ids 8 and 9 fill the ordered list under heading 7. Each has both a label string and a
        // placeholder ending in "e".
        EditText etInformation = (EditText)v.findViewById(R.id.template_simple_meeting_8);
        EditText etMediumInformation = (EditText)v.findViewById(R.id.template_simple_meeting_9);
        // Ids 11 to 13 fill the bullet list under heading 10. They have placeholder strings but no
        // label strings, so each item shows only the user's text or its placeholder.
        EditText etDiscussion = (EditText)v.findViewById(R.id.template_simple_meeting_11);
        EditText etDiscussion_1 = (EditText)v.findViewById(R.id.template_simple_meeting_12);
        EditText etDiscussion_2 = (EditText)v.findViewById(R.id.template_simple_meeting_13);
        // Ids 15 to 17 feed the checkbox lines under heading 14.
        EditText etDiscussion_3 = (EditText)v.findViewById(R.id.template_simple_meeting_15);
        EditText etDiscussion_4 = (EditText)v.findViewById(R.id.template_simple_meeting_16);
        EditText etDiscussion_5 = (EditText)v.findViewById(R.id.template_simple_meeting_17);

        // Every field uses the same rule: trim the text, and if it equals "" use the matching "e"
        // placeholder resource unescaped, otherwise use the escaped text. For example, "  "
        // becomes the placeholder, while "a<b" becomes "a&lt;b". The title is the exception: it
        // has no label prefix, and it falls back to the plain template_simple_meeting_1 string.
        // The trimmed text is read twice per field, once for the test and once for the value.
        StringBuilder str = new StringBuilder().append("<body><div>")
                .append("".equals(etTitle.getText().toString().trim()) ? v.getResources().getString(R.string.template_simple_meeting_1) : TextUtils.htmlEncode(etTitle.getText().toString().trim()))
                .append("</div><div>")
                .append(v.getResources().getString(R.string.template_simple_meeting_2))
                .append("".equals(etAttendees.getText().toString().trim()) ? v.getResources().getString(R.string.template_simple_meeting_2e) : TextUtils.htmlEncode(etAttendees.getText().toString().trim()))
                .append("</div><div>")
                .append(v.getResources().getString(R.string.template_simple_meeting_3))
                .append("".equals(etStartTime.getText().toString().trim()) ? v.getResources().getString(R.string.template_simple_meeting_3e) : TextUtils.htmlEncode(etStartTime.getText().toString().trim()))
                .append("</div><div>")
                .append(v.getResources().getString(R.string.template_simple_meeting_4))
                .append("".equals(etEndTime.getText().toString().trim()) ? v.getResources().getString(R.string.template_simple_meeting_4e) : TextUtils.htmlEncode(etEndTime.getText().toString().trim()))
                .append("</div><div>")
                .append(v.getResources().getString(R.string.template_simple_meeting_5))
                .append("".equals(etLocation.getText().toString().trim()) ? v.getResources().getString(R.string.template_simple_meeting_5e) : TextUtils.htmlEncode(etLocation.getText().toString().trim()))
                .append("</div><div>")
                .append(v.getResources().getString(R.string.template_simple_meeting_6))
                .append("".equals(etChairperson.getText().toString().trim()) ? v.getResources().getString(R.string.template_simple_meeting_6e) : TextUtils.htmlEncode(etChairperson.getText().toString().trim()))
                .append("</div><div>")
                .append(v.getResources().getString(R.string.template_simple_meeting_7))
                .append("</div><ol><li>")
                .append(v.getResources().getString(R.string.template_simple_meeting_8))
                .append("".equals(etInformation.getText().toString().trim()) ? v.getResources().getString(R.string.template_simple_meeting_8e): TextUtils.htmlEncode(etInformation.getText().toString().trim()))
                .append("</li><li>")
                .append(v.getResources().getString(R.string.template_simple_meeting_9))
                .append("".equals(etMediumInformation.getText().toString().trim()) ? v.getResources().getString(R.string.template_simple_meeting_9e) : TextUtils.htmlEncode(etMediumInformation.getText().toString().trim()))
                .append("</li></ol><div>")
                .append(v.getResources().getString(R.string.template_simple_meeting_10))
                .append("</div><ul><li>")
                .append("".equals(etDiscussion.getText().toString().trim()) ? v.getResources().getString(R.string.template_simple_meeting_11e) : TextUtils.htmlEncode(etDiscussion.getText().toString().trim()))
                .append("</li><li>")
                .append("".equals(etDiscussion_1.getText().toString().trim()) ? v.getResources().getString(R.string.template_simple_meeting_12e) : TextUtils.htmlEncode(etDiscussion_1.getText().toString().trim()))
                .append("</li><li>")
                .append("".equals(etDiscussion_2.getText().toString().trim()) ? v.getResources().getString(R.string.template_simple_meeting_13e) : TextUtils.htmlEncode(etDiscussion_2.getText().toString().trim()))
                .append("</li></ul><div>")
                .append(v.getResources().getString(R.string.template_simple_meeting_14))
                .append("</div><div><input type=\"checkbox\">")
                .append("".equals(etDiscussion_3.getText().toString().trim()) ? v.getResources().getString(R.string.template_simple_meeting_15e) : TextUtils.htmlEncode(etDiscussion_3.getText().toString().trim()))
                .append("</input></div><div><input type=\"checkbox\">")
                .append("".equals(etDiscussion_4.getText().toString().trim()) ? v.getResources().getString(R.string.template_simple_meeting_16e) : TextUtils.htmlEncode(etDiscussion_4.getText().toString().trim()))
                .append("</input></div><div><input type=\"checkbox\">")
                .append("".equals(etDiscussion_5.getText().toString().trim()) ? v.getResources().getString(R.string.template_simple_meeting_17e) : TextUtils.htmlEncode(etDiscussion_5.getText().toString().trim()))
                .append("</input></div></body>");

        // The result always opens with "<body>" and closes after the third checkbox line.
        return str.toString();
    }
}
