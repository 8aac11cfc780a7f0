package psdi.webclient.beans.report;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.ibm.tivoli.maximo.report.birt.admin.ReportAdminServiceRemote;

import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.session.WebClientSession;

/**
 * The report window (/report): runs the ad-hoc report whose run the create report dialog left in
 * the HTTP session (reportRequestId<report>_<app>_<request id>) through the report administration
 * service, and shows what the report engine wrote.
 */
public class ReportServlet extends HttpServlet {

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// false creates no session; a request without one gets 404 below.
		HttpSession hs = req.getSession(false);
		WebClientSession wcs = hs == null ? null : (WebClientSession) hs.getAttribute(WebClientSession.SESSION_ATTRIBUTE);
		String report = req.getParameter("__report");
		String app = req.getParameter("appname");
		// The key is built from the request's parameters, so only a run stored under the same
		// report, app and request id is found, and without a client session none is.
		Map run = wcs == null ? null : (Map) hs.getAttribute("reportRequestId" + report + "_" + app + "_" + req.getParameter("__requestid"));
		if (run == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No such report run");
			return;
		}
		try {
			ReportAdminServiceRemote admin = (ReportAdminServiceRemote) MXServer.getMXServer().lookup("BIRTREPORT");
			String html = admin.runReport(wcs.getMXSession().getUserInfo(), report, app, (String) run.get("where"));
			resp.setContentType("text/html; charset=UTF-8");
			resp.getWriter().print(html);
		} catch (MXException e) {
			// wcs is not null here, since run is found only when a client session exists.
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, wcs.getMessage(e));
		}
	}
}
