/*
 * Converts note markup between the server's checklist form, li elements with a qn_task attribute,
 * and the client's form, a div wrapping a checkbox input, and reads client checkboxes into to-do
 * rows. The two rewrite methods parse through DomBuilder, edit the document in place and serialize
 * it back, returning the input string unchanged when parsing yields null. sXmltoCXml and
 * cXmltoSXml carry checked state and task_id across in opposite directions; ParseCXmlTagToDB reads
 * the same div-and-input shape that sXmltoCXml produces. makeDataWellformat normalizes raw HTML
 * with JTidy, and ParseImageList collects non-local image sources.
 */
package com.zendavel.qnote.sync;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.zendavel.qnote.DataBase.DBInsertAPI;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.utility.DomBuilder;
import com.zendavel.qnote.utility.DomUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

public class ServerClientXmlMap {
	
	
	/**
	 * String forms of the client markup that buildClientCheckBox assembles as nodes: a div
	 * wrapping an input whose checked attribute marks a done item.
	 */
	public static final String CLIENT_CHECKBOX_CHECK_FRONT_PART = "<div><input type=\"checkbox\" checked=\"checked\">";
	public static final String CLIENT_CHECKBOX_NONCHK_FRONT_PART = "<div><input type=\"checkbox\" >";
	public static final String CLIENT_CHECKBOX_POST_PART = "</input></div>";
	
	/**
	 * String forms of the server item that buildServerCheckBox assembles; class and qn_task change
	 * together with checked state.
	 */
	public static final String SERVER_CHECKBOX_CHECK_FRONT_PART = "<li class=\"qn_CheckItem_Selected\" qn_task=\"checked\">";
	public static final String SERVER_CHECKBOX_NONCHK_FRONT_PART = "<li class=\"qn_CheckItem_Normal\" qn_task=\"unchecked\">";
	public static final String SERVER_CHECKBOX_POST_PART = "</li>";
	
	/**
	 * Each li carrying qn_task becomes a div-wrapped checkbox built from the li's children,
	 * checked only when qn_task is exactly "checked", so "Checked" or any other value gives an
	 * unchecked box; an li without qn_task stays as it is. Iframes are then adjusted and the
	 * document serialized.
	 */
	public static String sXmltoCXml(String mXml){
		
		
			DomBuilder domBuilder = new DomBuilder();
			Document doc = domBuilder.domBuildFromContent(mXml);
			Log.d("ServerClientXmlMap","doc"+doc);
			
			if(doc != null){
				
				NodeList nodeList = doc.getElementsByTagName("li");
				// Backwards: a live list shifts the later items when one is replaced.
				for(int i = nodeList.getLength() - 1; i >= 0; i--){
					
					Node oldLiNode = nodeList.item(i);
					NamedNodeMap attr = ((Element) oldLiNode).getAttributes();
					Node nodeAttr = attr.getNamedItem("qn_task");
					// task_id is copied only when present, so the id survives a later pass back
					// through cXmltoSXml.
					Node nodeTaskID = attr.getNamedItem("task_id");
					String taskID = null;
					if(nodeTaskID != null){
						taskID = nodeTaskID.getNodeValue();
					}
					if(nodeAttr != null){
						
						Element parentNode = (Element) oldLiNode.getParentNode();
						NodeList childNodes = oldLiNode.getChildNodes();
						String checkStr = nodeAttr.getNodeValue();
						boolean isChk = (checkStr.equals("checked") ? true : false);
						
						Node newChkNode = buildClientCheckBox(doc, domBuilder, childNodes, isChk, taskID);
						
						Log.d("ServerClientXmlMap","domtoString"+mXml);
						
						parentNode.replaceChild(newChkNode, oldLiNode);
					
					}
					
				}
				NodeList iframeList = doc.getElementsByTagName("iframe");
				// Forward order works here because iframes are edited in place, not replaced.
				for(int i = 0; i < iframeList.getLength(); i++){
					
					Node iframeNode = iframeList.item(i);
					if(null == iframeNode.getTextContent() ||
							true == iframeNode.getTextContent().trim().equals("")){
						//give an empty iframe some content
						iframeNode.setTextContent(" ");
					}
					
					NamedNodeMap attr = ((Element) iframeNode).getAttributes();
					Node srcNode = attr.getNamedItem("src");
					if(srcNode != null){
						String src = srcNode.getNodeValue();
						if(src != null && src.startsWith("//")){
							src = src.replaceFirst("//", "http://");
							((Element) iframeNode).setAttribute("src", src);
						}
					}
					
				}
				
				
				mXml = domBuilder.domtoString(doc);
		}
		return mXml;
	}

	public static void ParseCXmlTagToDB(String mXml,int PageCID, Context context )
	{
		Log.d("ParseCXmlTagToDB","doc mXml  =>"+mXml);
		DBUtilityAP.updatePageTodoCheckUpdate(context, PageCID, 0);
		 DomBuilder domBuilder = new DomBuilder();
		 Document doc = domBuilder.domBuildFromContent(mXml);
		if(doc == null){
			Log.d("ParseCXmlTagToDB","doc null  =>"+mXml);
		}else{
			NodeList nodeList = doc.getElementsByTagName("div");
			for(int i = 0; i < nodeList.getLength(); i++)
			{
				
					Node div = nodeList.item(i);
					
					// Only a div whose first element is a lowercase input is read; unlike
					// cXmltoSXml, "INPUT" is not accepted here.
					Node input = DomUtils.getFirstElement(div);
					
					if(input != null && input.getNodeName().equals("input"))
					{
						
						
						NamedNodeMap attr = input.getAttributes();	
						Node nodeAttr = attr.getNamedItem("type");
						Node checked = attr.getNamedItem("checked");
						Node taskID = attr.getNamedItem("task_id");
						Element divCal = null;
						// Calendar data is the first div nested inside the input and counts only
						// with a qn_calendar attribute; its spans match on their whole class
						// value, ignoring case.
						NodeList divCalList=((Element)input).getElementsByTagName("div");
						
						if(divCalList.getLength()>0)
						{
							divCal=(Element) divCalList.item(0);
							Log.d("timeStr","list >0");
						}
						
						Log.d("timeStr","calStartTime"+divCalList);
						String calStartTime_str="";
						String calEndTime_str="";
						if(divCal!=null){
						NamedNodeMap attrCal = divCal.getAttributes();
						Node nodeAttrCal = attrCal.getNamedItem("qn_calendar");
						if(nodeAttrCal ==null)
						{
							
							Log.d("timeStr","nodeAttrCal null");
							
						}else{
							
							Log.d("timeStr","nodeAttrCal");
							
						}
							if(nodeAttrCal!=null)
							{

								NodeList  span_list=divCal.getElementsByTagName("span");
								for(int j = 0; j < span_list.getLength(); j++)
								{
									Element spanCalerdar = (Element) span_list.item(j);

									String attVal =DomUtils.getAttributeValue(spanCalerdar, "class");

									if(attVal.equalsIgnoreCase("qn_calendar start"))

									{
										// Each time is the text of the span's first child, or
										// empty when the span has none, which converts to 0.
										calStartTime_str=spanCalerdar.getFirstChild() != null ? spanCalerdar.getFirstChild().getTextContent() : "";
										Log.d("timeStr","calStartTime"+calStartTime_str);
									}

									else if(attVal.equalsIgnoreCase("qn_calendar end"))

									{

										calEndTime_str=spanCalerdar.getFirstChild() != null ? spanCalerdar.getFirstChild().getTextContent() : "";

										Log.d("timeStr","calEndTime"+calEndTime_str);
									}
									else if(attVal.equalsIgnoreCase("qn_calendar desc"))
									{
										String calPureDescript =spanCalerdar.getFirstChild() != null ? spanCalerdar.getFirstChild().getTextContent() : "";
									Log.d("timeStr","calPureDescript"+calPureDescript);
									}
								
								
								}
							}
						}
						//transform time to long
						long l_startTime=convertTimetoLong(calStartTime_str);
						// Times are converted for every input but stored only for checkboxes
						// below.
						long l_endTime=convertTimetoLong(calEndTime_str);
						Log.d("inputcontent",""+input.getNodeName());
						
					if(nodeAttr != null)
					{
						if(nodeAttr.getNodeValue().equals("checkbox"))
						{		
							String toDoContent = input.getTextContent();
							Log.d("inputcontent","toDoContent:"+toDoContent);
							Log.d("inputcontent","PageCID:"+PageCID);
							//fall back to the text of the whole div
							
							if(toDoContent.equals("")){
								if(div.getTextContent()!= null){
									toDoContent = div.getTextContent();
								}
							}
							
							
						    ContentValues cv = new ContentValues();
							
							cv.put("todo_page_id", PageCID);
							cv.put("todo_description", toDoContent);
							String task_id ="";
							
							// Any checked value except "false" in any case gives "1", so
							// checked="checked" and checked="" both count as done; a missing
							// attribute gives "0".
							if(checked == null )
							{		
								cv.put("todo_is_complete", "0");
								Log.d("inputcontent","FIELD_TODO_IS_COMPLETE 0");	
							}
							else if(checked.getNodeValue().equalsIgnoreCase("false")){
								cv.put("todo_is_complete", "0");
								Log.d("inputcontent","FIELD_TODO_IS_COMPLETE 0");	
							}	
							else{
								cv.put("todo_is_complete", "1");
								Log.d("inputcontent","FIELD_TODO_IS_COMPLETE 1");	
							}
							if(taskID != null){
								task_id = taskID.getNodeValue();
								cv.put("todo_task_id", task_id);									
							}
							
							cv.put("todo_start_time", l_startTime);
							cv.put("todo_end_time", l_endTime);

							cv.put("todo_check_update", 1);//mark todo as updated
							

							// Updates by task id and page first, and inserts the same values only
							// when the update reports zero or fewer rows.
							if(0>=DBUtilityAP.updateToDoByTaskID(context, cv, task_id, PageCID, false)){
								DBInsertAPI.insertTag(context, cv, false);
							}
							
						}
					}
				}
			 }
			DBUtilityAP.deletePageNonUpdateTodo(context,PageCID);
	     }
		}
	//transform time to long
	private static long convertTimetoLong(String timeStr) {
		// Gives epoch milliseconds for a "yyyy-MM-dd HH:mm" time read in the default time zone, or
		// 0 for an empty or unparseable string.
		long l=0;
		Log.d("timeStr",timeStr+"");
		if(!timeStr.equals(""))
		{
			 //注意：转换的字符串的格式要与我的时间字符串格式一致
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			 Date d1;
			try {
				d1 = df.parse(timeStr);
				Long time =d1.getTime();
				l = time;
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
		 }
		return l;
	}


	/**
	 * Inverse of sXmltoCXml. Each div whose first element is an input or INPUT of type checkbox
	 * becomes an li built from the input's children, the div's other children are moved into that
	 * li, and the li replaces the div. Checked is false only when the attribute is missing or
	 * "false" in any case.
	 */
	public static String cXmltoSXml(String mXml){
		
		Log.d("cXmltoSXml","client mXml  =>"+mXml);
		
		DomBuilder domBuilder = new DomBuilder();
		Document doc = domBuilder.domBuildFromContent(mXml);
		if(doc == null){
			
			Log.d("cXmltoSXml","doc null  =>"+mXml);
		}
		else{
			

			NodeList nodeList = doc.getElementsByTagName("div");
			// Backwards: a live list shifts the later items when one is replaced.
			for(int i = nodeList.getLength() - 1; i >= 0; i--)
			{
				
					Node div = nodeList.item(i);
				
					// Taken before any edit, since replaceChild below needs the div's parent.
					Node parentOfChkDiv = div.getParentNode();
				
					Node input = DomUtils.getFirstElement(div);
					if(input != null && 
							(input.getNodeName().equals("input") || input.getNodeName().equals("INPUT")))
					{
						Log.d("cXmltoSXml","changing mXml 0 =>"+mXml);
						NamedNodeMap attr = input.getAttributes();	
						
						Node nodeAttr = attr.getNamedItem("type");
						NodeList dataList = input.getChildNodes();
						Log.d("cXmltoSXml","nodeAttr.getNodeValue()"+(nodeAttr != null ? nodeAttr.getNodeValue() : null));
						if(nodeAttr != null)
						{
							if(nodeAttr.getNodeValue().equals("checkbox"))
							{			
								if(attr.getNamedItem("checked")!=null)
								{
									Log.d("checked~~",attr.getNamedItem("checked").getNodeValue()+"");
								}
								boolean isChk = attr.getNamedItem("checked")==null ? false :( attr.getNamedItem("checked").getNodeValue().equalsIgnoreCase("false")?false : true);
								
								String taskID = null;
								if(attr.getNamedItem("task_id") != null){
									taskID = attr.getNamedItem("task_id").getNodeValue();
								}
								
								Node checkItem = buildServerCheckBox(doc, domBuilder, dataList, isChk, taskID);
								
								// Trace for children [input, text, span]: j moves to 1 past the
								// input, text then span are each moved out from index 1, and the
								// loop ends with only the input left.
								for(int j=0;j<div.getChildNodes().getLength();)
								{
									//move the div's other children into the new item; the next child then takes index j
									if(!div.getChildNodes().item(j).getNodeName().equalsIgnoreCase("input"))
									{
										checkItem.appendChild(div.getChildNodes().item(j));
									}
									else j++;
								}
								parentOfChkDiv.replaceChild(checkItem, div);
		                        Log.d("cXmltoSXml","2 parentOfChkDiv:"+domBuilder.domtoString(div));
							
							}
						
						
						}
						
					
				}
			}
			

				Log.d("cXmltoSXml","changing mXml  =>"+mXml);
				mXml = domBuilder.domtoString(doc);	
				Log.d("cXmltoSXml","server mXml  =>"+mXml);

		}
		
		return mXml;
	}


	/**
	 * Wraps a disabled checkbox input, made by createNewClientChkbox from the given nodes, in a
	 * new div; checked="checked" is added only when checked, task_id only when given, while type,
	 * class and disabled are always set.
	 */
	private static Node buildClientCheckBox(Document document, DomBuilder domBuilder, NodeList datas, boolean isChecked, String taskID) {
		
		
		Node newInputNode = domBuilder.createNewClientChkbox(document, "input", datas);
		if(isChecked){
			
			domBuilder.setAttribute(newInputNode, "type", "checkbox");
			domBuilder.setAttribute(newInputNode, "checked", "checked");
		}else{
			
			domBuilder.setAttribute(newInputNode, "type", "checkbox");
		}
		if(taskID != null){
			
			domBuilder.setAttribute(newInputNode, "task_id", taskID);
		}
		domBuilder.setAttribute(newInputNode, "class", "regular-checkbox big-checkbox");
		domBuilder.setAttribute(newInputNode, "disabled", "disabled");
		
		Node divNode = domBuilder.createNewElementAndSet(document, "div", null);
		divNode.appendChild(newInputNode);
		
		return divNode;
	}
	
	/**
	 * Builds a qn_calendar="event" div. An img whose src is exactly the server calendar icon path
	 * gets a new img pointing at the asset copy, while the original stays and other img nodes are
	 * passed over; any other node is appended, which moves it out of the live list, so i-- keeps
	 * the index on the next node. Trace [text, icon img, span]: text moves, a new img is added,
	 * span moves, giving text, img, span.
	 */
	private static Node buildClientCalendar(Document document, DomBuilder domBuilder, NodeList datas){
			
		Node divNode = domBuilder.createNewElementAndSet(document, "div", null);
		domBuilder.setAttribute(divNode, "qn_calendar", "event");
		domBuilder.setAttribute(divNode, "style", "color:#990000;height: 22px; line-height:22px; vertical-align: middle;");
		domBuilder.setAttribute(divNode, "data-mce-style", "color: #990000; height: 22px; line-height: 22px; vertical-align: middle;");
			
		for(int i = 0; i < datas.getLength(); i++){
			
			if(datas.item(i).getNodeName().equalsIgnoreCase("img")){
				
				NamedNodeMap attr = ((Element) datas.item(i)).getAttributes();
				Node nodeAttr = attr.getNamedItem("src");
				if(nodeAttr != null){
					
					Log.d("nodeAttr",""+nodeAttr.getNodeValue());
					boolean needToConvertImgTag = nodeAttr.getNodeValue().equalsIgnoreCase("/qnote/js/lib/tinymce/skins/lightgray/img/qn_calendar.png");
					if(needToConvertImgTag){
						
						Node newInputNode = domBuilder.createNewElementAndSet(document, "img", null);
						domBuilder.setAttribute(newInputNode, "src", "file:///android_asset/qn_calendar.png");
						domBuilder.setAttribute(newInputNode, "alt", "");
						domBuilder.setAttribute(newInputNode, "data-mce-src", "file:///android_asset/qn_calendar.png");
						
							divNode.appendChild(newInputNode);
							
					}
					
				}
					
			}
			
			else if(datas.item(i).getNodeType()==Node.TEXT_NODE)
			{
				Log.d("text123",""+datas.item(i).getNodeValue());
				divNode.appendChild(datas.item(i));
				i--;
				
			}
			else{
				
				divNode.appendChild(datas.item(i));
				i--;
			}
		}
		
		return divNode;
	}

	/**
	 * Builds the li via createNewServerChkBox; qn_task and class switch together between the
	 * checked and unchecked pair, and task_id is set only when given.
	 */
	private static Node buildServerCheckBox(Document document, DomBuilder domBuilder, NodeList dataList, boolean isChecked, String taskID) {
		
		Node newLiNode = domBuilder.createNewServerChkBox(document, "li", dataList);
		if(isChecked){
			
			domBuilder.setAttribute(newLiNode, "qn_task", "checked");
			domBuilder.setAttribute(newLiNode, "class", "qn_CheckItem_Selected");
		}
		else{
			
			domBuilder.setAttribute(newLiNode, "qn_task", "unchecked");
			domBuilder.setAttribute(newLiNode, "class", "qn_CheckItem_Normal");
		}
		if(taskID != null){
			
			domBuilder.setAttribute(newLiNode, "task_id", taskID);
		}
		Log.d("newLiNode",""+newLiNode.getNodeName());
		return newLiNode;
	}
	/**
	 * Runs JTidy on UTF-8 input, emitting body contents only as unwrapped XML even when Tidy
	 * reports errors, then wraps the result in a body element. If Tidy produces nothing, the
	 * original string comes back unwrapped.
	 */
	public static String makeDataWellformat(String data) throws UnsupportedEncodingException{
		
		Tidy tidy = new Tidy();
        Log.d("jtodystr","data "+data);
		tidy.setInputEncoding("UTF-8");
		tidy.setOutputEncoding("UTF-8");
		tidy.setWraplen(Integer.MAX_VALUE);
		tidy.setPrintBodyOnly(true);
		tidy.setXmlOut(true);
		tidy.setForceOutput(true);
		tidy.setSmartIndent(true);
		
		ByteArrayInputStream inputStream = new ByteArrayInputStream( data.getBytes("UTF-8") );
  
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        tidy.parseDOM(inputStream, outputStream);

        Log.d("jtodystr","makeDataWellformat:   "+outputStream.toString());
        String body = "<body>" + outputStream.toString() + "</body>";
        Log.d("jtodystr","body:   "+body);
        
        return !outputStream.toString().equals("") ? body : data;
	}
	
	public static ArrayList<String> ParseImageList(Context context, String content){
		
		ArrayList<String> fileNotExistList = new ArrayList<String>();
		
		if(content != null){
			
			DomBuilder domBuilder = new DomBuilder();
			Document doc = domBuilder.domBuildFromContent(content);
			
			if(doc != null){
				
				NodeList imgNodeList = doc.getElementsByTagName("img");
				for(int i = 0; i < imgNodeList.getLength(); i++){
					
					Node imgNode = imgNodeList.item(i);
					NamedNodeMap attr = imgNode.getAttributes();
					if(attr != null){
						
						Node srcNode = attr.getNamedItem("src");
						if(srcNode != null){
							boolean local = srcNode.getNodeValue().startsWith("/");
							if(false == local 	
									&& 	false == srcNode.getNodeValue().startsWith("file")){
								//not local and not file://
								fileNotExistList.add(srcNode.getNodeValue());
							}
						}
						
					}
					
				}
			}
			
		}
		
		return fileNotExistList;
	}
}
