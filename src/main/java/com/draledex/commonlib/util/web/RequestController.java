/*
 * Servlet that dispatches each request to one of its own public methods, chosen by the cmd
 * parameter. init() builds a name-to-Method map by reflection over the runtime class, subclasses
 * included. service() then looks up the name and invokes that method with the request and
 * response, so a new command is a new public (request, response) method in a subclass.
 */
package com.draledex.commonlib.util.web;

import com.draledex.commonlib.util.CloseUtil;
import com.draledex.commonlib.util.json.JSONResponse;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * RequestController 기능,
 */
public class RequestController extends HttpServlet {

	/**
	 * Filled once in init() and only read afterwards. Keys are method names, so two qualifying
	 * methods with the same name keep whichever was put last.
	 */
	private Map methodMap;

	/**
	 * 초기화함
	 */
	public void init() throws ServletException {

		// getMethods includes inherited public methods, so printServiceList itself is registered
		// as a command. The helpers below take other parameter lists and are not registered.
		Method[] methods = this.getClass().getMethods();

		methodMap = new HashMap();

		for (int i = 0; i < methods.length; i++) {
			Method method = methods[i];

			Class[] param = method.getParameterTypes();
			int m = method.getModifiers();

			boolean isService = false;

			// only plain public methods taking (request, response) are exposed as services
			if ((m == Modifier.PUBLIC) && (param.length == 2)) {
				if ((param[0].equals(HttpServletRequest.class))
						&& (param[1].equals(HttpServletResponse.class)))
					isService = true;
				else
					isService = false;
			} else {
				isService = false;
			}

			if (isService) {
				methodMap.put(method.getName(), method);
			}
		}

		System.out.println("## RequestController 초기화되었습니다");
		System.out.println("## " + methodMap.size()
				+ " 종류의 서비스프로세스가 준비되었습니다");
	}

	/**
	 * 서비스
	 */
	protected void service(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		// set encoding
		req.setCharacterEncoding("UTF-8");
		res.setCharacterEncoding("UTF-8");

		// The request encoding set above must come before this first parameter read, or parameters
		// are decoded with the container default.
		String cmd = WebUtil.getParam(req, "cmd", "");

		System.out.println("## RequestController called");
		System.out.println(SummaryUtil.getParameterSummary(req));

		// A missing cmd defaults to "", which is never a method name, so the request is only
		// logged and the response is left empty. For example, ?cmd=printServiceList runs
		// printServiceList.
		Method method = (Method) methodMap.get(cmd);

		if (method != null) {
			try {
				method.invoke(this, new Object[] { req, res });

			} catch (Exception e) {
				e.printStackTrace();
				// An exception thrown inside the invoked method arrives wrapped in an
				// InvocationTargetException and is wrapped again here as a ServletException.
				throw new ServletException(e);
			}
		} else {
			System.out.println("## 규약을 지키지 않은 요청 - 무시합니다");
		}

	} // end service()

	public void finalizeJsonResponse(HttpServletResponse res, JSONResponse json)
			throws Exception {
		WebUtil.finalizeJsonResponse(res, json);
	}

	public void finalizeStreamResponse(HttpServletResponse res, File file,
			String srcFileName) throws Exception {
		WebUtil.finalizeStreamResponse(res, file, URLConnection.guessContentTypeFromName(srcFileName));
	}

	public Object getRequestParameter(HttpServletRequest req, Class paramType)
			throws Exception {
		return WebUtil.getRequestParameter(req, paramType);
	}

	public void printServiceList(HttpServletRequest req,
			HttpServletResponse res) throws Exception {

		ServletOutputStream output = null;

		try {
			output = res.getOutputStream();
			
			output.print("## SERVICE LIST<br><br>");

			// A TreeMap lists the command names in alphabetical order.
			Map orderedMap = new TreeMap(methodMap);

			Iterator keyIter = orderedMap.keySet().iterator();

			while (keyIter.hasNext()) {
				output.print(keyIter.next()+ "<br>");
			}

			output.flush();

		} finally {
			CloseUtil.close(output);
		}

	}
}
