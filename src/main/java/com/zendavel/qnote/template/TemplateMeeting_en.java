/*
 * Builds the HTML body of an English meeting-minutes note from a filled-in form view. It looks up
 * eleven EditText inputs and reads each one's text. It trims and HTML-escapes that text and places
 * it after a label string from the app resources, inside fixed div, ul and ol markup. The result
 * is returned as one string wrapped in a body element.
 */
package com.zendavel.qnote.template;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.zendavel.qnote.R;

public class TemplateMeeting_en {
    public static String getXML (Context context, View v) {
        // Each input id ending in "e" pairs with the label string of the same number. Number 10
        // has no input, because it is only the heading above the three content items.
        EditText etMeetingName = (EditText)v.findViewById(R.id.template_meeting_en_3e);
        EditText etMeetingLocation = (EditText)v.findViewById(R.id.template_meeting_en_4e);
        EditText etMeetingTime = (EditText)v.findViewById(R.id.template_meeting_en_5e);
        EditText etMeetingTheme = (EditText)v.findViewById(R.id.template_meeting_en_6e);
        EditText etMeetingMembers = (EditText)v.findViewById(R.id.template_meeting_en_7e);
        EditText etMeetingRecorder = (EditText)v.findViewById(R.id.template_meeting_en_8e);
        EditText etMeetingChairman = (EditText)v.findViewById(R.id.template_meeting_en_9e);
        // The three content inputs appear as bare ordered-list items under heading 10, with no
        // per-item label string. That is why 11, 12 and 13 are used only as view ids.
        EditText etMeetingContent1 = (EditText)v.findViewById(R.id.template_meeting_en_11e);
        EditText etMeetingContent2 = (EditText)v.findViewById(R.id.template_meeting_en_12e);
        EditText etMeetingContent3 = (EditText)v.findViewById(R.id.template_meeting_en_13e);
        EditText etMeetingResolution = (EditText) v.findViewById(R.id.template_meeting_en_14e);

        // User text goes through TextUtils.htmlEncode, so characters such as < or & cannot break
        // the markup; for example "R&D" becomes "R&amp;D". Resource labels are appended without
        // escaping. An empty input adds nothing after its label, so the list item still appears
        // with only the label.
        StringBuilder str = new StringBuilder().append("<body><div>")
                .append(v.getResources().getString(R.string.template_meeting_en_1))
                .append("<br/></div><div>")
                .append(v.getResources().getString(R.string.template_meeting_en_2))
                .append("<br/></div><ul><li>")
                .append(v.getResources().getString(R.string.template_meeting_en_3))
                .append(TextUtils.htmlEncode(etMeetingName.getText().toString().trim())).append("</li><li>")
                .append(v.getResources().getString(R.string.template_meeting_en_4))
                .append(TextUtils.htmlEncode(etMeetingLocation.getText().toString().trim())).append("</li><li>")
                .append(v.getResources().getString(R.string.template_meeting_en_5))
                .append(TextUtils.htmlEncode(etMeetingTime.getText().toString().trim())).append("</li><li>")
                .append(v.getResources().getString(R.string.template_meeting_en_6))
                .append(TextUtils.htmlEncode(etMeetingTheme.getText().toString().trim())).append("</li><li>")
                .append(v.getResources().getString(R.string.template_meeting_en_7))
                .append(TextUtils.htmlEncode(etMeetingMembers.getText().toString().trim())).append("</li><li>")
                .append(v.getResources().getString(R.string.template_meeting_en_8))
                .append(TextUtils.htmlEncode(etMeetingRecorder.getText().toString().trim())).append("</li><li>")
                .append(v.getResources().getString(R.string.template_meeting_en_9))
                .append(TextUtils.htmlEncode(etMeetingChairman.getText().toString().trim())).append("</li></ul><div>")
                .append(v.getResources().getString(R.string.template_meeting_en_10)).append("</div><ol><li>")
                .append(TextUtils.htmlEncode(etMeetingContent1.getText().toString().trim())).append("</li><li>")
                .append(TextUtils.htmlEncode(etMeetingContent2.getText().toString().trim())).append("</li><li>")
                .append(TextUtils.htmlEncode(etMeetingContent3.getText().toString().trim())).append("</li></ol><div>")
                .append(v.getResources().getString(R.string.template_meeting_en_14))
                .append(TextUtils.htmlEncode(etMeetingResolution.getText().toString().trim()))
                .append("</div></body>");

        // The string always starts with "<body>" and ends with "</body>", whatever the inputs
        // hold.
        return str.toString();
    }
}
