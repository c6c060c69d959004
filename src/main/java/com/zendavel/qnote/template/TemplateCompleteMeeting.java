/*
 * Builds an HTML-like markup string for the complete meeting template from the EditTexts found
 * under parentView. Each field value is trimmed. A blank field is replaced by its placeholder
 * string resource, the one with the "e" suffix, and any other value is escaped with
 * TextUtils.htmlEncode. Label strings from resources go around the values as they are, each block
 * wrapped in a div inside body. The first discussion topic is written as a list and the three
 * to-dos as checkbox inputs.
 */
package com.zendavel.qnote.template;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.zendavel.qnote.R;

public class TemplateCompleteMeeting
{
    /**
     * parentView must contain all twenty field ids; if one is missing, findViewById gives null and
     * the getText call on it throws. Labels are inserted unescaped, and only user text is escaped.
     */
    public static String getXML(Context context, View parentView)
    {
        // The string grows by concatenation, so the order of the statements below is the order in
        // the output.
        String xml = "<body><div>";
        EditText subject = (EditText) parentView.findViewById(R.id.template_complete_meeting_1);
        EditText where = (EditText) parentView.findViewById(R.id.template_complete_meeting_2);
        EditText member = (EditText) parentView.findViewById(R.id.template_complete_meeting_4);
        EditText organizer = (EditText) parentView.findViewById(R.id.template_complete_meeting_5);
        EditText timekeeper = (EditText) parentView.findViewById(R.id.template_complete_meeting_6);
        EditText notetaker = (EditText) parentView.findViewById(R.id.template_complete_meeting_7);
        EditText facilitator = (EditText) parentView.findViewById(R.id.template_complete_meeting_8);
        EditText reporter = (EditText) parentView.findViewById(R.id.template_complete_meeting_10);
        EditText titleInPage1 = (EditText) parentView.findViewById(R.id.template_complete_meeting_11);
        EditText objectiveInPage1 = (EditText) parentView.findViewById(R.id.template_complete_meeting_13);
        EditText topicForDiscussion1 = (EditText) parentView.findViewById(R.id.template_complete_meeting_16);
        EditText remark1 = (EditText) parentView.findViewById(R.id.template_complete_meeting_17);
        EditText conclusion1 = (EditText) parentView.findViewById(R.id.template_complete_meeting_18);
        EditText titleInPage2 = (EditText) parentView.findViewById(R.id.template_complete_meeting_20);
        EditText objectiveInPage2 = (EditText) parentView.findViewById(R.id.template_complete_meeting_21);
        EditText topicForDiscussion2 = (EditText) parentView.findViewById(R.id.template_complete_meeting_22);
        EditText remark2 = (EditText) parentView.findViewById(R.id.template_complete_meeting_23);
        EditText todo1 = (EditText) parentView.findViewById(R.id.template_complete_meeting_25);
        EditText todo2 = (EditText) parentView.findViewById(R.id.template_complete_meeting_26);
        EditText todo3 = (EditText) parentView.findViewById(R.id.template_complete_meeting_27);

        // For example, "  A & B " becomes "A &amp; B", while "   " yields the placeholder
        // resource.
        xml += "".equals(subject.getText().toString().trim())? parentView.getResources().getString(R.string.template_complete_meeting_1) : TextUtils.htmlEncode(subject.getText().toString().trim());
        xml += "</div><div>";

        // Here the label comes before the value; for some fields below the value comes first and
        // the label after it.
        xml += parentView.getResources().getString(R.string.template_complete_meeting_2);
        xml += "".equals(where.getText().toString().trim())? parentView.getResources().getString(R.string.template_complete_meeting_2e) : TextUtils.htmlEncode(where.getText().toString().trim());
        xml += "</div><div>";

        // This block holds a label only, with no field value.
        xml += parentView.getResources().getString(R.string.template_complete_meeting_3);

        xml += "</div><div>";

        // The value comes before its label: the member text, or its placeholder, is followed by
        // label 4.
        xml += "".equals(member.getText().toString().trim())? parentView.getResources().getString(R.string.template_complete_meeting_4e) : TextUtils.htmlEncode(member.getText().toString().trim());
        xml += parentView.getResources().getString(R.string.template_complete_meeting_4);
        xml += "</div><div>";

        xml += "".equals(organizer.getText().toString().trim())? parentView.getResources().getString(R.string.template_complete_meeting_5e) : TextUtils.htmlEncode(organizer.getText().toString().trim());
        xml += parentView.getResources().getString(R.string.template_complete_meeting_5);
        xml += "</div><div>";

        xml += parentView.getResources().getString(R.string.template_complete_meeting_6);

        xml += "".equals(timekeeper.getText().toString().trim())? parentView.getResources().getString(R.string.template_complete_meeting_6e) : TextUtils.htmlEncode(timekeeper.getText().toString().trim());
        xml += "</div><div>";

        xml += parentView.getResources().getString(R.string.template_complete_meeting_7);

        xml += "".equals(notetaker.getText().toString().trim())? parentView.getResources().getString(R.string.template_complete_meeting_7e) : TextUtils.htmlEncode(notetaker.getText().toString().trim());
        xml += "</div><div>";

        xml += parentView.getResources().getString(R.string.template_complete_meeting_8);

        xml += "".equals(facilitator.getText().toString().trim())? parentView.getResources().getString(R.string.template_complete_meeting_8e) : TextUtils.htmlEncode(facilitator.getText().toString().trim());
        xml += "</div><div>";

        // Label 9 stands alone, and the reporter value then comes before label 10 in the next
        // block.
        xml += parentView.getResources().getString(R.string.template_complete_meeting_9);
        xml += "</div><div>";
        xml += "".equals(reporter.getText().toString().trim())? parentView.getResources().getString(R.string.template_complete_meeting_10e) : TextUtils.htmlEncode(reporter.getText().toString().trim());
        xml += parentView.getResources().getString(R.string.template_complete_meeting_10);
        xml += "</div><div>";
        xml += parentView.getResources().getString(R.string.template_complete_meeting_11);

        xml += "".equals(titleInPage1.getText().toString().trim())? parentView.getResources().getString(R.string.template_complete_meeting_11e) : TextUtils.htmlEncode(titleInPage1.getText().toString().trim());
        xml += "</div><div>";

        xml += parentView.getResources().getString(R.string.template_complete_meeting_12);
        xml += "</div><div>";
        xml += "".equals(objectiveInPage1.getText().toString().trim())? parentView.getResources().getString(R.string.template_complete_meeting_13e) : TextUtils.htmlEncode(objectiveInPage1.getText().toString().trim());
        xml += parentView.getResources().getString(R.string.template_complete_meeting_13);
        xml += "</div><div>";

        xml += parentView.getResources().getString(R.string.template_complete_meeting_14);
        xml += "</div><div>";
        xml += parentView.getResources().getString(R.string.template_complete_meeting_15);
        // The first discussion is an unordered list of three items: the topic, the remark and the
        // conclusion.
        xml += "</div><ul><li>";

        xml += "".equals(topicForDiscussion1.getText().toString().trim())? parentView.getResources().getString(R.string.template_complete_meeting_16e) : TextUtils.htmlEncode(topicForDiscussion1.getText().toString().trim());
        xml += "</li><li>";

        xml += "".equals(remark1.getText().toString().trim())? parentView.getResources().getString(R.string.template_complete_meeting_17e) : TextUtils.htmlEncode(remark1.getText().toString().trim());
        xml += "</li><li>";

        xml += "".equals(conclusion1.getText().toString().trim())? parentView.getResources().getString(R.string.template_complete_meeting_18e) : TextUtils.htmlEncode(conclusion1.getText().toString().trim());
        xml += "</li></ul>";

        // The list closed the previous div, so a new one is opened here.
        xml += "<div>";
        xml += parentView.getResources().getString(R.string.template_complete_meeting_19);
        xml += "</div><div>";

        xml += "".equals(titleInPage2.getText().toString().trim())? parentView.getResources().getString(R.string.template_complete_meeting_20e) : TextUtils.htmlEncode(titleInPage2.getText().toString().trim());
        xml += "</div><div>";

        xml += parentView.getResources().getString(R.string.template_complete_meeting_21);

        xml += "".equals(objectiveInPage2.getText().toString().trim())? parentView.getResources().getString(R.string.template_complete_meeting_21e) : TextUtils.htmlEncode(objectiveInPage2.getText().toString().trim());
        xml += "</div><div>";

        xml += parentView.getResources().getString(R.string.template_complete_meeting_22);

        xml += "".equals(topicForDiscussion2.getText().toString().trim())? parentView.getResources().getString(R.string.template_complete_meeting_22e) : TextUtils.htmlEncode(topicForDiscussion2.getText().toString().trim());
        xml += "</div><div>";

        xml += parentView.getResources().getString(R.string.template_complete_meeting_23);

        xml += "".equals(remark2.getText().toString().trim())? parentView.getResources().getString(R.string.template_complete_meeting_23e) : TextUtils.htmlEncode(remark2.getText().toString().trim());
        xml += "</div><div>";

        // Heading block for the three to-do items that follow.
        xml += parentView.getResources().getString(R.string.template_complete_meeting_24);
        xml += "</div>";

        // Each to-do is a div holding a checkbox input that wraps the item text, or its
        // placeholder when the field is blank.
        xml += "<div><input type=\"checkbox\">";
          xml += "".equals(todo1.getText().toString().trim())? parentView.getResources().getString(R.string.template_complete_meeting_25e) : TextUtils.htmlEncode(todo1.getText().toString().trim());
        xml += "</input></div>";

        xml += "<div><input type=\"checkbox\">";
          xml += "".equals(todo2.getText().toString().trim())? parentView.getResources().getString(R.string.template_complete_meeting_26e) : TextUtils.htmlEncode(todo2.getText().toString().trim());
        xml += "</input></div>";

        xml += "<div><input type=\"checkbox\">";
          xml += "".equals(todo3.getText().toString().trim())? parentView.getResources().getString(R.string.template_complete_meeting_27e) : TextUtils.htmlEncode(todo3.getText().toString().trim());

        // Closes the last input, its div and the body.
        xml += "</input></div></body>";
        // Never null: each slot holds either escaped user text or a resource string.
        return xml;
    }
}
