/*
 * Renders, as HTML, the component held in the session attribute currentcomponent, choosing the
 * markup by the last path segment of the included page name with .jsp removed. service resolves
 * that name and the component's control, skips hidden or license-hidden controls and hands off to
 * draw. draw dispatches to helpers for text boxes, tables, trees, calendars and start-center
 * portlets, while container parts call back into controls to render their children. Actions are
 * built by link and form, which carry event, targetid, value and row, with esc for HTML text and
 * enc for URL values.
 */
package psdi.webclient.system.runtime;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import psdi.app.bulletinboard.BBSetRemote;
import psdi.app.bulletinboard.BulletinBoardCache;
import psdi.app.rsconfig.RSConfigSetRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetData;
import psdi.server.MXServer;
import psdi.webclient.controls.Calendar;
import psdi.webclient.controls.PortletDataInstance;
import psdi.webclient.controls.StartCenter;
import psdi.webclient.controls.StartCenterTabs;
import psdi.webclient.controls.Tab;
import psdi.webclient.controls.TabGroup;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.ResultsBean;
import psdi.webclient.system.controller.BoundComponentInstance;
import psdi.webclient.system.controller.ComponentInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.WebClientEvent;

/**
 * Draws the component the session attribute currentcomponent holds, as HTML for the page part
 * (/webclient/components/<part>.jsp) its type names. Every action is a link or a small form that
 * sends the event, the target id, the value and the row to the page's address.
 */
public class ComponentServlet extends HttpServlet {

	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ComponentInstance c = (ComponentInstance) req.getSession().getAttribute("currentcomponent");
		// Under an include, the servlet's path is in this request attribute; a direct request
		// falls back to getPathInfo. For example, /webclient/components/textbox.jsp becomes
		// textbox.
		String part = (String) req.getAttribute("javax.servlet.include.path_info");
		if (part == null)
			part = req.getPathInfo();
		part = part.substring(part.lastIndexOf('/') + 1).replace(".jsp", "");
		ControlInstance control = c.getControl();
		// Hidden controls write nothing at all, not even an empty element.
		if (!control.isVisible() || control.isHiddenByLicense())
			return;
		PrintWriter out = resp.getWriter();
		try {
			draw(part, c, control, out);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	private void draw(String part, ComponentInstance c, ControlInstance control, PrintWriter out) throws Exception {
		// Each branch matches one part name; a name with no branch writes nothing.
		if (part.equals("container")) {
			out.print("<div id=\"" + esc(control.getId()) + "\">");
			if (!c.getProperty("label").equals(""))
				out.print("<h3>" + esc(c.getProperty("label")) + "</h3>");
			c.renderChildrenControls();
			out.print("</div>");
		} else if (part.equals("dialog")) {
			out.print("<div class=\"dialog\" id=\"" + esc(control.getId()) + "\"><h2>" + esc(c.getProperty("label")) + " "
					+ link("dialogcancel", control.getId(), null, -1, "[x]") + "</h2>");
			c.renderChildrenControls();
			out.print("</div>");
		} else if (part.equals("tabgroup")) {
			TabGroup tg = (TabGroup) control;
			Tab current = tg.getCurrentTab();
			out.print("<div class=\"tabs\" id=\"" + esc(control.getId()) + "\">");
			for (Iterator i = control.getChildren().iterator(); i.hasNext();) {
				ControlInstance t = (ControlInstance) i.next();
				String label = esc(t.getProperty("label"));
				// The current tab is bold text; every other tab is a changetab link whose target
				// is the application id and whose value is the tab id. Only the current tab's
				// content is rendered below the strip.
				out.print(t == current ? "<b class=\"tab\">" + label + "</b> " : link("changetab", tg.getPage().getAppInstance().getId(), t.getId(), -1, label) + " ");
			}
			out.print("</div>");
			if (current != null)
				current.render();
		} else if (part.equals("textbox")) {
			textbox((BoundComponentInstance) c, out);
		} else if (part.equals("pushbutton") || part.equals("hyperlink")) {
			// With no label, the event name itself is the link text; a disabled control shows the
			// label as plain text with no link.
			String label = c.getProperty("label").equals("") ? c.getProperty("mxevent") : c.getProperty("label");
			if (control.isDisabled())
				out.print("<span class=\"disabled\">" + esc(label) + "</span> ");
			else
				out.print(link("click", c.getId(), null, -1, label) + " ");
		} else if (part.equals("uploadfile")) {
			// A multipart post carrying the component's mxevent and the control id as hidden
			// fields, so the chosen file is sent with them.
			out.print("<form style=\"display:inline\" method=\"post\" enctype=\"multipart/form-data\"><input type=\"hidden\" name=\"event\" value=\""
					+ esc(c.getProperty("mxevent")) + "\"><input type=\"hidden\" name=\"targetid\" value=\"" + esc(control.getId())
					+ "\"><input type=\"file\" name=\"file\"> <input type=\"submit\" value=\"" + esc(c.getProperty("label")) + "\"></form> ");
		} else if (part.equals("tree")) {
			tree(c, control, out);
		} else if (part.equals("table")) {
			table(c, control, out);
		} else if (part.equals("calendar")) {
			calendar((Calendar) control, out);
		} else if (part.equals("calendartextbox")) {
			String id = c.getId();
			if (!"true".equals(control.getProperty("displaytime")))	// a date-only calendar has no time boxes
				return;
			// The valuepart property picks both the label and the control property that supplies
			// the text: a valuepart of x reads currentxtext. The + and - links send increment and
			// decrement for this component.
			out.print(esc(c.getProperty("valuepart")) + " " + form("setvalue", id, -1, control.getProperty("current" + c.getProperty("valuepart") + "text"), 2)
					+ " " + link("increment", id, null, -1, "+") + " " + link("decrement", id, null, -1, "-") + " ");
		} else if (part.equals("sctabs")) {
			out.print("<div class=\"tabs\">");
			// The tab strip's parent must be the StartCenter. The tab whose scconfigid equals the
			// current id is bold; the others send changeapp with value startcntr and their config
			// id as uniqueid.
			String current = ((StartCenter) control.getParentInstance()).getCurrentStartCenterId();
			for (Iterator i = ((StartCenterTabs) control).getStartCenters().iterator(); i.hasNext();) {
				Map sc = (Map) i.next();
				String label = esc((String) sc.get("description"));
				out.print(current.equals(sc.get("scconfigid")) ? "<b class=\"tab\">" + label + "</b> " : "<a href=\"?event=changeapp&amp;targetid="
						+ enc(c.getWebClientSession().getCurrentAppId()) + "&amp;value=startcntr&amp;uniqueid=" + enc((String) sc.get("scconfigid"))
						+ "\">" + label + "</a> ");
			}
			out.print("</div>");
		} else if (part.equals("schelp")) {
			// innerhtml is written without escaping, as markup.
			out.print("<div class=\"help\">" + control.getProperty("innerhtml") + "</div>");
		} else if (part.equals("scportlets")) {
			out.print("<table class=\"panes\"><tr>");
			for (Iterator i = control.getChildren().iterator(); i.hasNext();) {
				ControlInstance pane = (ControlInstance) i.next();
				// Each child pane becomes a table cell of its width property and renders itself
				// into it.
				out.print("<td valign=\"top\" width=\"" + esc(pane.getProperty("width")) + "\">");
				pane.render();
				out.print("</td>");
			}
			out.print("</tr></table>");
		} else if (part.equals("portlet")) {
			portlet((PortletDataInstance) control, out);
		}
	}

	private void textbox(BoundComponentInstance c, PrintWriter out) throws Exception {
		String id = c.getId();
		out.print("<div class=\"field\"><label>" + esc(c.getProperty("title")) + "</label> ");
		// Read-only values are shown as text. Editable ones become a setvalue form whose size is
		// the size property clamped to 8..40, or 20 when it does not parse: size 60 gives 40, size
		// 3 gives 8.
		if (c.isReadOnly())
			out.print("<span id=\"" + esc(id) + "\">" + esc(c.getString()) + "</span>");
		else
			out.print(form("setvalue", id, -1, c.getString(), Math.min(40, Math.max(8, parse(c.getProperty("size"), 20)))));
		String lookup = c.getLookupName();
		// The lookup link sends selectvalue and is labelled [date] only for datelookup; read-only
		// fields get no lookup.
		if (!WebClientRuntime.isNull(lookup) && !c.isReadOnly())
			out.print(" " + link("selectvalue", id, null, -1, lookup.equals("datelookup") ? "[date]" : "[lookup]"));
		String applink = c.getApplink();
		if (!WebClientRuntime.isNull(applink)) {
			// applink may list several applications separated by commas. Each trimmed name becomes
			// its own applink link with that name as value, so "A, B" gives two links.
			String[] apps = applink.split(",");
			for (int i = 0; i < apps.length; i++)
				out.print(" " + link("applink", id, apps[i].trim(), -1, "[go to " + apps[i].trim() + "]"));
		}
		// A field with an mxevent also gets a click link named after that event.
		if (!c.getProperty("mxevent").equals(""))
			out.print(" " + link("click", id, null, -1, "[" + c.getProperty("mxevent") + "]"));
		out.print("</div>");
	}

	private void table(ComponentInstance c, ControlInstance table, PrintWriter out) throws Exception {
		DataBean bean = table.getDataBean();
		String tid = table.getId();
		out.print("<div class=\"table\" id=\"" + esc(tid) + "\"><h3>" + esc(c.getProperty("label")) + "</h3>");
		// Without a bean, only the heading is drawn.
		if (bean == null) {
			out.print("</div>");
			return;
		}
		// Flag 32 of the bean's table state decides whether the filter row is drawn.
		boolean filterOpen = bean.getTableStateFlags().isFlagSet(32L);
		// Only the multiple selection mode adds the checkbox column. The header, filter and data
		// rows each add their leading cell under the same test so the columns stay aligned.
		boolean multi = "multiple".equals(table.getProperty("selectmode"));
		out.print(link("togglefilter", tid, null, -1, "[filter]") + " " + link("clearfilter", tid, null, -1, "[clear filter]") + " "
				+ link("addrow", tid, null, -1, "[new row]") + " " + link("copytonewrow", tid, null, -1, "[copy row]") + " "
				+ link("toggleselectrecords", tid, null, -1, "[select]"));
		out.print("<table border=\"1\"><tr>");
		if (multi)
			out.print("<th>" + link("toggleselectallrows", tid, null, -1, "[all]") + "</th>");
		for (Iterator i = table.getChildren().iterator(); i.hasNext();) {
			ControlInstance col = (ControlInstance) i.next();
			// Only tablecol children are columns; other children are drawn in the details section
			// below.
			if (!col.getType().equals("tablecol"))
				continue;
			String attr = col.getProperty("dataattribute");
			// Sort state is read from the bean's order-by, compared case-insensitively. With
			// order-by "Status ASC", the status column shows (asc) and its link asks for status
			// desc; every other column asks for asc.
			String orderBy = bean.getOrderBy() == null ? "" : bean.getOrderBy().trim().toLowerCase();
			boolean asc = orderBy.equals(attr.toLowerCase() + " asc");
			String mark = asc ? " (asc)" : orderBy.equals(attr.toLowerCase() + " desc") ? " (desc)" : "";
			out.print("<th>" + link("sortcolumn", tid, attr + (asc ? " desc" : " asc"), -1, col.getProperty("label").equals("") ? attr
					: col.getProperty("label")) + mark + "</th>");
		}
		out.print("<th></th></tr>");
		if (filterOpen) {
			out.print("<tr class=\"filter\">" + (multi ? "<td></td>" : ""));
			for (Iterator i = table.getChildren().iterator(); i.hasNext();) {
				ControlInstance col = (ControlInstance) i.next();
				// Each column's filter is the component with id <column id>_filter; columns
				// without one get no cell.
				ComponentInstance filter = col.getType().equals("tablecol") ? col.getComponent(col.getId() + "_filter") : null;
				if (filter != null)
					out.print("<td>" + form("setfiltervalue", filter.getId(), -1, ((BoundComponentInstance) filter).getString(), 10) + "</td>");
			}
			out.print("<td>" + link("filterrows", tid, null, -1, "[find]") + "</td></tr>");
		}
		// Rows run from the page start (never below 0) up to, but excluding, the page end row; the
		// current row gets class current.
		int start = Math.max(bean.getPageStartIndex(), 0);
		int end = bean.getPageEndRow();
		for (int r = start; r < end; r++) {
			out.print("<tr" + (r == bean.getCurrentRow() ? " class=\"current\"" : "") + ">");
			if (multi)
				out.print("<td>" + link("toggleselectrow", tid, null, r, bean.isTableRowSelected(r) ? "[x]" : "[ ]") + "</td>");
			for (Iterator i = table.getChildren().iterator(); i.hasNext();) {
				ControlInstance col = (ControlInstance) i.next();
				if (!col.getType().equals("tablecol"))
					continue;
				String value = bean.getString(r, col.getProperty("dataattribute"));
				// A column without mxevent makes its cell a selectrecord link for the row, with a
				// non-breaking space keeping an empty value clickable. A column with mxevent sends
				// click to <column id>_cell with the row.
				String cell = col.getProperty("mxevent").equals("") ? link("selectrecord", tid, null, r, value.equals("") ? "&nbsp;" : esc(value))
						: link("click", col.getId() + "_cell", null, r, esc(value));
				out.print("<td>" + cell + "</td>");
			}
			out.print("<td>" + link("toggledetailstate", tid, null, r, "[details]") + (bean instanceof ResultsBean ? "" : " "	// the list only picks records
					+ link("toggledeleterow", tid, null, r, bean.isRowDeleted(r) ? "[undelete]" : "[delete]")) + "</td></tr>");
		}
		out.print("</table>");
		// The range shows a 1-based start through end: start 20, end 40 reads rows 21 - 40, and an
		// empty page reads 0 - end.
		out.print(link("scrollprev", tid, null, -1, "&lt; previous page") + " rows " + (end > start ? start + 1 : 0) + " - " + end + " "
				+ link("scrollnext", tid, null, -1, "next page &gt;") + " | " + link("prevrow", tid, null, -1, "previous row") + " "
				+ link("nextrow", tid, null, -1, "next row"));
		// Details are drawn only when the bean asks for them and has a current row of 0 or more;
		// each non-column child is marked as needing render before it renders.
		if (bean.getShowDetails() && bean.getCurrentRow() >= 0) {
			out.print("<div class=\"details\">");
			for (Iterator i = table.getChildren().iterator(); i.hasNext();) {
				ControlInstance child = (ControlInstance) i.next();
				if (!child.getType().equals("tablecol")) {
					child.setNeedsRender(true);
					child.render();
				}
			}
			out.print("</div>");
		}
		out.print("</div>");
	}

	// the nodes of a tree, each a link that selects it by its unique id
	private void tree(ComponentInstance c, ControlInstance tree, PrintWriter out) throws Exception {
		DataBean bean = tree.getDataBean();
		out.print("<div class=\"tree\" id=\"" + esc(tree.getId()) + "\"><h3>" + esc(c.getProperty("label")) + "</h3><ul>");
		MboRemote node;
		// Walks rows from 0 until getMbo returns null, so the whole set is listed, not a page.
		// Each node's link sends selectnode with the record's unique id as value and shows the
		// component's dataattribute.
		for (int r = 0; bean != null && (node = bean.getMbo(r)) != null; r++)
			out.print("<li" + (r == bean.getCurrentRow() ? " class=\"current\">" : ">") + link("selectnode", tree.getId(), String.valueOf(node.getUniqueIDValue()), -1,
					esc(node.getString(c.getProperty("dataattribute")))) + "</li>");
		out.print("</ul></div>");
	}

	private void calendar(Calendar cal, PrintWriter out) throws Exception {
		String id = cal.getId();
		// The header links send changedate with a value naming the step: previousyear,
		// previousmonth, nextmonth, nextyear or currentdate. getMonth indexes the month names.
		out.print("<div class=\"calendar\" id=\"" + esc(id) + "\"><p>" + link("changedate", id, "previousyear", -1, "&lt;&lt;") + " "
				+ link("changedate", id, "previousmonth", -1, "&lt;") + " <b>" + esc(cal.getMonths()[cal.getMonth()]) + " " + cal.getYear()
				+ "</b> " + link("changedate", id, "nextmonth", -1, "&gt;") + " " + link("changedate", id, "nextyear", -1, "&gt;&gt;") + " "
				+ link("changedate", id, "currentdate", -1, "today") + "</p><table><tr>");
		String[] days = cal.getDays();
		for (int d = 0; d < 7; d++)
			out.print("<th>" + esc(days[(cal.getFirstDayOfWeek() - 1 + d) % 7 + 1]) + "</th>");
		out.print("</tr><tr>");
		// getStartDay() - 1 empty cells come before day 1, so start day 4 gives 3 blanks.
		int blank = cal.getStartDay() - 1;
		for (int b = 0; b < blank; b++)
			out.print("<td></td>");
		for (int day = 1; day <= cal.getDaysInMonth(); day++) {
			// A new row starts whenever blank + day - 1 is a multiple of 7: with 3 blanks, day 5
			// (3+5-1=7) opens the second week.
			if ((blank + day - 1) % 7 == 0 && day > 1)
				out.print("</tr><tr>");
			String label = day == cal.getDay() ? "<b>" + day + "</b>" : String.valueOf(day);
			// Each day sends changedate with value day:<n>; the selected day is bold.
			out.print("<td>" + link("changedate", id, "day:" + day, -1, label) + "</td>");
		}
		out.print("</tr></table>");
		// OK and Cancel both send setdate and are told apart by the value closedialog or
		// canceldialog.
		out.print("<p>" + link("setdate", id, "closedialog", -1, "OK") + " " + link("setdate", id, "canceldialog", -1, "Cancel") + "</p></div>");
	}

	private void portlet(PortletDataInstance p, PrintWriter out) throws Exception {
		String id = p.getId();
		// minormax parses as a boolean, so only true in any case counts as maximized; a minimized
		// portlet shows just its header links.
		boolean max = Boolean.valueOf(p.getProperty("minormax")).booleanValue();
		out.print("<div class=\"portlet\" id=\"" + esc(id) + "\"><h3>" + esc(p.getProperty("label")) + " "
				+ link("toggleportlet", id, null, -1, max ? "[minimize]" : "[maximize]") + " " + link("editportlet", id, null, -1, "[edit]") + " "
				+ link("refreshdata", id, null, -1, "[refresh]") + " " + link("togglefilter", id, null, -1, "[filter]") + " "
				+ link("deleteportlet", id, null, -1, "[delete]") + "</h3>");
		DataBean bean = p.getDataBean();
		if (max && bean != null && bean.getMboSet() != null) {
			// Paging start defaults to 0 and page size to 5 when the properties are missing or not
			// numbers.
			int start = parse(p.getProperty("start"), 0);
			int rows = parse(p.getProperty("rowstodisplay"), 5);
			String sorted = p.getProperty("sortattribute");
			// the value typed in the filter (event filter) stays the portlet's filter
			WebClientEvent e = p.getWebClientSession().getCurrentEvent();
			if (e != null && e.getType().equals("filter") && id.equals(e.getTargetId()))
				p.setProperty("filtervalue", e.getValueString());
			// The filter applies only while isFilterOpen returns the string true. Otherwise it is
			// empty, and an empty filter matches every row.
			String filter = "true".equals(p.isFilterOpen()) ? p.getProperty("filtervalue") : "";
			// Result-set portlets are drawn from the saved query instead, and the div is closed
			// here before returning.
			if (bean.getMboSet() instanceof RSConfigSetRemote) {
				resultSet(p, (RSConfigSetRemote) bean.getMboSet(), start, rows, sorted, filter, out);
				out.print("</div>");
				return;
			}
			// With no sort attribute, the sort link targets the first shown attribute of row 0 and
			// the set's order is set to null. Otherwise the order is the attribute followed by
			// sorttype.
			String attr = sorted.equals("") ? firstAttribute(bean.getMboSet().getMbo(0)) : sorted;
			bean.getMboSet().setOrderBy(sorted.equals("") ? null : sorted + " " + p.getProperty("sorttype"));
			bean.getMboSet().reset();
			if (bean.getMboSet() instanceof BBSetRemote) {
				BulletinBoardCache bb = (BulletinBoardCache) MXServer.getMXServer().getMaximoCache("BBOARDCACHE");
				if (bb.getBBMSgStatusCount() < 0)	// the read marks are counted by a reload only
					bb.reload();
				out.print("<p>Valid bulletins: " + bb.getValidMessagesCount() + ", read: " + bb.getBBMSgStatusCount() + "</p>");
			}
			out.print("<p>" + link("sort", id, attr, -1, "[sort " + esc(p.getProperty("sorttype")) + "]") + "</p>");
			if ("true".equals(p.isFilterOpen()))
				out.print("<p>" + form("filter", id, -1, filter, 10) + "</p>");
			out.print("<ul>");
			// n counts matching rows only. Matches numbered start..start+rows-1 are printed, and
			// the loop ends after start+rows matches or at the last record: start 5, rows 5 prints
			// the 6th to 10th matches.
			for (int r = 0, n = 0; n < start + rows; r++) {
				MboRemote mbo = bean.getMboSet().getMbo(r);
				if (mbo == null)
					break;
				// rows not matching the filter are left out before the paging counts
				if (describe(mbo).toLowerCase().indexOf(filter.toLowerCase()) >= 0 && n++ >= start)
					out.print("<li>" + entry(p.getWebClientSession().getCurrentAppId(), mbo) + "</li>");
			}
			out.print("</ul>" + link("scroll", id, "previous", -1, "&lt;") + " " + link("scroll", id, "next", -1, "&gt;"));
		}
		out.print("</div>");
	}

	// the records of the saved query of a result-set portlet in its displayed columns, sorted and
	// filtered (on the first column) as the portlet is
	private void resultSet(PortletDataInstance p, RSConfigSetRemote rs, int start, int rows, String sorted, String filter, PrintWriter out) throws Exception {
		Vector columns = rs.getColumns();
		// No columns means nothing is drawn, not even the sort link; the caller still closes the
		// div.
		if (columns.isEmpty())
			return;
		// Each column entry pairs an attribute name [0] with its header text [1]. The filter is a
		// query-by-example value on the first column only.
		String first = ((String[]) columns.elementAt(0))[0];
		Hashtable qbes = new Hashtable();
		if (!filter.equals(""))
			qbes.put(first, filter);
		// A negative start is raised to 0; with no sort, an empty string is passed, and with no
		// filter, null is passed.
		MboSetData data = rs.getResultSetData(Math.max(start, 0), rows, sorted.equals("") ? "" : sorted + " " + p.getProperty("sorttype"), qbes.isEmpty() ? null : qbes);
		String id = p.getId();
		out.print("<p>" + link("sort", id, sorted.equals("") ? first : sorted, -1, "[sort " + esc(p.getProperty("sorttype")) + "]") + "</p>");
		if ("true".equals(p.isFilterOpen()))
			out.print("<p>" + form("filter", id, -1, filter, 10) + "</p>");
		out.print("<table border=\"1\"><tr>");
		for (int c = 0; c < columns.size(); c++)
			out.print("<th>" + esc(((String[]) columns.elementAt(c))[1]) + "</th>");
		out.print("</tr>");
		for (int r = 0; data != null && r < data.getMboDataCount(); r++) {
			out.print("<tr>");
			for (int c = 0; c < columns.size(); c++)
				out.print("<td>" + esc(data.getMboData(r).getMboValueData(((String[]) columns.elementAt(c))[0]).getData()) + "</td>");
			out.print("</tr>");
		}
		out.print("</table>" + link("scroll", id, "previous", -1, "&lt;") + " " + link("scroll", id, "next", -1, "&gt;"));
	}

	// a row of a portlet: an application row opens the application (an insert option of it in
	// insert mode), others show their values
	private static String entry(String appId, MboRemote mbo) throws Exception {
		String app = value(mbo, "app");
		// A record without an app value, or whose app cannot be read, is shown as plain escaped
		// text.
		if (app.equals(""))
			return esc(describe(mbo));
		String url = "?event=changeapp&amp;targetid=" + enc(appId) + "&amp;value=" + enc(app);
		if ("INSERT".equals(value(mbo, "optionname")))
			url += "&amp;additionalevent=insert";
		return "<a href=\"" + url + "\">" + esc(describe(mbo)) + "</a>";
	}

	private static String value(MboRemote mbo, String attribute) {
		try {
			// Any failure, such as an attribute the record lacks, reads as empty, so callers can
			// probe attributes freely.
			return mbo.getString(attribute);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Order matters: firstAttribute picks the earliest attribute that has a value, and describe
	 * joins values in this order.
	 */
	private static final String[] SHOWN = { "description", "app", "keyvalue", "appname", "clausename", "options", "reportname", "subject", "message" };

	// the first of the shown attributes the record has a value of
	private static String firstAttribute(MboRemote mbo) {
		for (int i = 0; mbo != null && i < SHOWN.length; i++)
			if (value(mbo, SHOWN[i]).length() > 0)
				return SHOWN[i];
		// A null record, or one with no shown values, falls back to description.
		return "description";
	}

	// the record's values of the shown attributes it has
	private static String describe(MboRemote mbo) throws Exception {
		StringBuffer sb = new StringBuffer();
		String[] attrs = SHOWN;
		for (int i = 0; i < attrs.length; i++) {
			String v = value(mbo, attrs[i]);
			if (v.length() > 0)
				sb.append(sb.length() > 0 ? " " : "").append(v);
		}
		return sb.toString();
	}

	static int parse(String s, int dflt) {
		try {
			// Trims before parsing; null, empty or non-numeric text gives the default, while " 12
			// " gives 12.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	/**
	 * A link that sends the event.
	 */
	static String link(String event, String target, String value, int row, String label) {
		// The href holds only a query, so it points at the page's own address. Event, target and
		// value are URL-encoded, a null value is left out, and row appears only when it is 0 or
		// more. The label is written as it is, so callers escape it.
		StringBuffer sb = new StringBuffer("<a href=\"?event=").append(enc(event)).append("&amp;targetid=").append(enc(target));
		if (value != null)
			sb.append("&amp;value=").append(enc(value));
		if (row >= 0)
			sb.append("&amp;row=").append(row);
		return sb.append("\">").append(label).append("</a>").toString();
	}

	/**
	 * A field whose value is sent with the event when it changes or on Enter, to the page's address
	 * without its query (whose event, of the link that led to the page, would win over the form's).
	 */
	static String form(String event, String target, int row, String value, int size) {
		// The input's id is the target id, and onchange submits the form, so leaving a changed
		// field sends it just as Enter does.
		return "<form style=\"display:inline\" method=\"post\" action=\"?\"><input type=\"hidden\" name=\"event\" value=\"" + esc(event)
				+ "\"><input type=\"hidden\" name=\"targetid\" value=\"" + esc(target) + "\">"
				+ (row >= 0 ? "<input type=\"hidden\" name=\"row\" value=\"" + row + "\">" : "") + "<input name=\"value\" id=\"" + esc(target)
				+ "\" size=\"" + size + "\" value=\"" + esc(value) + "\" onchange=\"this.form.submit()\"></form>";
	}

	static String enc(String s) {
		try {
			// Null encodes as the empty string; UTF-8 is a charset every Java platform must
			// support.
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (IOException e) {
			return s;
		}
	}

	static String esc(String s) {
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer();
		// Escapes the four characters that matter in text and double-quoted attributes; single
		// quotes pass unchanged, so attribute values must be double-quoted, as they are here.
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}
}
