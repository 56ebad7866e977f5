/*
 * default.js: the page script of the EPUB engine (com.mitabex.epub). EpubProviderImpl loads it into every chapter it
 * serves, then an inline script fills the settings below. Java calls namo.executeFunction(json); every reply goes to
 * window.namo_bridge.onCallback(JSON string) and echoes the request's checksum. Rects are fractions of the window,
 * CFIs are document-local ("/4/2/1:10").
 */
(function () {
	"use strict";

	var namo = window.namo = {
		sdkInt: 0, debug: false, useAudioAutoplay: false, useVideoAutoplay: false,
		mediaOverlayActiveClass: null, mediaOverlayPlaybackActiveClass: null,
		bindings: {}, isReflowable: true, viewport: { width: 0, height: 0 }, isLeftSpread: false,
		isTwoPageMode: false, columnGap: 0, columnWidth: 0, columnHeight: 0,
		initialStyle: null, initialTheme: null, htmlContentTypeByFileExtension: false,
		initialTextInputs: [], mediaOverlay: [], ttsData: null, api: {}
	};
	navigator.epubReadingSystem = {
		name: "NamoEpubLibrary", version: "", layoutStyle: "paginated",
		hasFeature: function (feature) {
			return ["dom-manipulation", "layout-changes", "touch-events", "mouse-events", "keyboard-events", "spine-scripting"].indexOf(feature) >= 0;
		}
	};

	var OPS = "http://www.idpf.org/2007/ops";
	var page = 1, pageCount = 1, direction = 0, style = {}, theme = {}, selection = null, moElement = null, tts = null;
	var clickables = [], insertedStyles = 0;

	function send(name, data, request) {
		data.callbackName = name;
		if (request && request.checksum !== undefined) {
			data.checksum = request.checksum;
		}
		if (window.namo_bridge) {
			window.namo_bridge.onCallback(JSON.stringify(data));
		}
	}

	// ---------------------------------------------------------------- layout

	function root() {
		return document.documentElement;
	}

	function step() {
		return (direction === 2 ? namo.columnHeight : namo.columnWidth) + namo.columnGap;
	}

	function layout() {
		var de = root(), body = document.body;
		if (!namo.isReflowable || !body) {
			var scale = namo.viewport.width > 0 ? window.innerWidth / namo.viewport.width : 1;
			de.style.overflow = "hidden";
			if (!namo.isReflowable && scale !== 1) {
				de.style.transformOrigin = "0 0";
				de.style.transform = "scale(" + scale + ")";
			}
			return;
		}
		namo.columnWidth = namo.columnWidth || window.innerWidth;
		namo.columnHeight = namo.columnHeight || window.innerHeight;
		namo.columnGap = namo.columnGap || 0;
		var bodyStyle = getComputedStyle(body);
		direction = bodyStyle.writingMode.indexOf("vertical") === 0 ? 2 : (bodyStyle.direction === "rtl" ? 1 : 0);
		var s = de.style;
		s.writingMode = bodyStyle.writingMode;
		s.direction = bodyStyle.direction;
		s.margin = "0";
		s.padding = "0";
		s.overflow = "hidden";
		s.columnFill = "auto";
		s.columnGap = namo.columnGap + "px";
		s.columnWidth = (direction === 2 ? namo.columnHeight : namo.columnWidth) + "px";
		s.width = (namo.isTwoPageMode ? namo.columnWidth * 2 + namo.columnGap : namo.columnWidth) + "px";
		s.height = namo.columnHeight + "px";
		// a picture is never taller than a column
		styleElement("namoepublibrary_layout").textContent = "img, video { max-height: " + Math.floor(namo.columnHeight * 0.95) + "px !important; }";
		pageCount = 1;
		var whole = document.createRange();
		whole.selectNodeContents(body);
		var rects = textRects(whole);
		Array.prototype.forEach.call(body.querySelectorAll("img, svg, video, audio, object, iframe, canvas"), function (el) {
			rects.push.apply(rects, el.getClientRects());
		});
		rects.forEach(function (r) {
			if (r.width > 0 || r.height > 0) {
				pageCount = Math.max(pageCount, pageOfRect(r));
			}
		});
		scrollToPage(page);
	}

	// page (1-based) of a client rect, from the first column's edge
	function pageOfRect(r) {
		if (!namo.isReflowable || !document.body) {
			return 1;
		}
		var box = root().getBoundingClientRect(), offset;
		if (direction === 2) {
			offset = r.top - box.top;
		} else if (direction === 1) {
			offset = box.right - r.right;
		} else {
			offset = r.left - box.left;
		}
		return Math.max(1, Math.floor((offset + 1) / step()) + 1);
	}

	function pageOfId(id) {
		var el = id ? document.getElementById(id) : null;
		return el && el.getClientRects().length ? pageOfRect(el.getClientRects()[0]) : 1;
	}

	function pageOfRange(range) {
		var rects = textRects(range);
		if (rects.length === 0) {
			var node = range.startContainer;
			var el = node.nodeType === 1 ? (node.childNodes[range.startOffset] || node) : node.parentNode;
			rects = el.nodeType === 1 ? el.getClientRects() : [];
		}
		return rects.length ? pageOfRect(rects[0]) : 1;
	}

	function scrollToPage(p) {
		page = Math.max(1, Math.min(p, pageCount));
		var offset = (page - 1) * step();
		if (!namo.isReflowable) {
			window.scrollTo(0, 0);
		} else if (direction === 2) {
			window.scrollTo(0, offset);
		} else {
			window.scrollTo(direction === 1 ? -offset : offset, 0);
		}
	}

	function pageCountShowing() {
		return namo.isReflowable && namo.isTwoPageMode && direction !== 2 && page < pageCount ? 2 : 1;
	}

	// ---------------------------------------------------------------- rects

	function isVisible(r) {
		return r.right > 0 && r.bottom > 0 && r.left < window.innerWidth && r.top < window.innerHeight;
	}

	function fraction(r) {
		var w = window.innerWidth, h = window.innerHeight;
		return { left: r.left / w, top: r.top / h, right: r.right / w, bottom: r.bottom / h };
	}

	// the line boxes of the text inside a range
	function textRects(range) {
		var result = [], container = range.commonAncestorContainer;
		var walker = document.createTreeWalker(container.nodeType === 1 ? container : container.parentNode, NodeFilter.SHOW_TEXT, null, false);
		for (var t = walker.nextNode(); t; t = walker.nextNode()) {
			if (!range.intersectsNode(t) || !isReadable(t)) {
				continue;
			}
			var sub = document.createRange();
			sub.selectNodeContents(t);
			if (t === range.startContainer) {
				sub.setStart(t, range.startOffset);
			}
			if (t === range.endContainer) {
				sub.setEnd(t, range.endOffset);
			}
			var rects = sub.collapsed ? [] : sub.getClientRects();
			for (var i = 0; i < rects.length; i++) {
				if (rects[i].width > 0 && rects[i].height > 0) {
					result.push(rects[i]);
				}
			}
		}
		return result;
	}

	function visibleRects(range) {
		return textRects(range).filter(isVisible).map(fraction);
	}

	function isReadable(textNode) {
		var parent = textNode.parentNode;
		return parent && !/^(script|style|title|head)$/i.test(parent.localName || "");
	}

	// ---------------------------------------------------------------- CFI

	function elementChildren(el) {
		var list = [];
		for (var c = el.firstChild; c; c = c.nextSibling) {
			if (c.nodeType === 1) {
				list.push(c);
			}
		}
		return list;
	}

	function elementPath(el) {
		var path = "";
		for (; el && el !== root() && el.parentNode; el = el.parentNode) {
			path = "/" + (elementChildren(el.parentNode).indexOf(el) + 1) * 2 + path;
		}
		return path;
	}

	// CFI of a DOM boundary point: the parent's path, the odd step of the text run, the character offset in that run
	function cfiOf(node, offset) {
		var isText = node.nodeType === 3 || node.nodeType === 4;
		var parent = isText ? node.parentNode : node, limit = isText ? node : (node.childNodes[offset] || null);
		var elements = 0, chars = isText ? offset : 0;
		for (var c = parent.firstChild; c && c !== limit; c = c.nextSibling) {
			if (c.nodeType === 1) {
				elements++;
				chars = isText ? offset : 0;
			} else if (c.nodeType === 3 || c.nodeType === 4) {
				chars += c.length;
			}
		}
		return elementPath(parent) + "/" + (elements * 2 + 1) + ":" + chars;
	}

	// a DOM boundary point {node, offset} of a document-local CFI, or null
	function resolveCfi(cfi) {
		if (!cfi) {
			return null;
		}
		cfi = String(cfi).replace(/\^[\[\]]/g, "").replace(/\[[^\]]*\]/g, "");
		var steps = cfi.match(/\/\d+/g), offsetMatch = cfi.match(/:(\d+)/);
		if (!steps) {
			return null;
		}
		var el = root(), offset = offsetMatch ? parseInt(offsetMatch[1], 10) : 0;
		for (var i = 0; i < steps.length; i++) {
			var n = parseInt(steps[i].substring(1), 10), children = elementChildren(el);
			if (n % 2 === 0) {
				var child = children[n / 2 - 1];
				if (!child) {
					return null;
				}
				if (i === steps.length - 1) {
					return { node: el, offset: Array.prototype.indexOf.call(el.childNodes, child) };
				}
				el = child;
				continue;
			}
			var k = (n - 1) / 2, c = k === 0 ? el.firstChild : (children[k - 1] ? children[k - 1].nextSibling : null), last = null;
			for (; c && c.nodeType !== 1; c = c.nextSibling) {
				if (c.nodeType === 3 || c.nodeType === 4) {
					if (offset <= c.length) {
						return { node: c, offset: offset };
					}
					offset -= c.length;
					last = c;
				}
			}
			if (last) {
				return { node: last, offset: last.length };
			}
			return { node: el, offset: c ? Array.prototype.indexOf.call(el.childNodes, c) : el.childNodes.length };
		}
		return { node: el, offset: 0 };
	}

	function cfiRange(startCfi, endCfi) {
		var start = resolveCfi(startCfi), end = resolveCfi(endCfi || startCfi);
		if (!start || !end) {
			return null;
		}
		var range = document.createRange();
		range.setStart(start.node, start.offset);
		range.setEnd(end.node, end.offset);
		return range;
	}

	// ---------------------------------------------------------------- style, theme, inputs

	function styleElement(id) {
		var el = document.getElementById(id);
		if (!el) {
			el = document.createElementNS(root().namespaceURI || "http://www.w3.org/1999/xhtml", "style");
			el.id = id;
			(document.head || root()).appendChild(el);
		}
		return el;
	}

	function applyStyle() {
		var css = "";
		var fontSize = parseFloat(style.fontSize), lineHeight = parseFloat(style.lineHeight);
		if (fontSize > 0) {
			css += "html { font-size: " + fontSize * 100 + "% !important; }\n";
		}
		if (style.fontFamily && style.fontFamily !== "none") {
			css += "body, body * { font-family: \"" + style.fontFamily.replace(/"/g, "") + "\" !important; }\n";
		}
		if (lineHeight > 0) {
			css += "body, body * { line-height: " + lineHeight + " !important; }\n";
		}
		if (theme.textColor && theme.textColor !== "none") {
			css += "body, body * { color: " + theme.textColor + " !important; }\n";
		}
		styleElement("namoepublibrary_style").textContent = css;
	}

	function isTextInput(el) {
		return el && (el.localName === "textarea" || (el.localName === "input" && /^(text|search|email|url|tel|number|password|)$/i.test(el.getAttribute("type") || "")) || el.isContentEditable);
	}

	function textChanged(el) {
		if (el && el.id) {
			send("onTextChanged", { id: el.id, text: el.isContentEditable ? el.textContent : el.value });
		}
	}

	document.addEventListener("input", function (e) {
		if (isTextInput(e.target)) {
			textChanged(e.target);
		}
	}, true);

	// ---------------------------------------------------------------- media

	function mediaElements(visibleOnly) {
		return Array.prototype.filter.call(document.querySelectorAll("audio, video"), function (el) {
			return !visibleOnly || Array.prototype.some.call(el.getClientRects(), isVisible);
		});
	}

	function activeClass() {
		return namo.mediaOverlayActiveClass || "namoepublibrary_active_class";
	}

	document.addEventListener("play", function (e) {
		if (e.target.localName === "video") {
			send("onVideoStateChanged", { state: "play" });
		}
		if (moElement) {
			send("onMediaOverlayStateChanged", { state: e.target === moElement ? "play" : "pause" });
		}
	}, true);
	document.addEventListener("pause", function (e) {
		if (e.target.localName === "video") {
			send("onVideoStateChanged", { state: "pause" });
		}
	}, true);
	document.addEventListener("ended", function (e) {
		if (e.target.localName === "video") {
			send("onVideoStateChanged", { state: "ended" });
		}
		if (moElement && e.target === moElement) {
			send("onMediaOverlayStateChanged", { state: "ended" });
		}
	}, true);

	// ---------------------------------------------------------------- hit test

	// click and touch listeners that book scripts add after this script
	var addEventListener = EventTarget.prototype.addEventListener;
	EventTarget.prototype.addEventListener = function (type, listener, options) {
		if (/^(click|touchstart|touchend|mousedown|mouseup)$/.test(type) && clickables.indexOf(this) < 0) {
			clickables.push(this);
		}
		return addEventListener.call(this, type, listener, options);
	};

	function isClickable(el) {
		return clickables.indexOf(el) >= 0 || typeof el.onclick === "function" || el.hasAttribute("onclick")
			|| /^(button|input|select|textarea|label|summary)$/.test(el.localName)
			|| (/^(audio|video)$/.test(el.localName) && el.hasAttribute("controls"));
	}

	function epubType(el) {
		return el.getAttributeNS(OPS, "type") || el.getAttribute("epub:type") || "";
	}

	function hitTest(request) {
		var el = document.elementFromPoint(request.percentageX * window.innerWidth, request.percentageY * window.innerHeight);
		var result = {
			nodeName: null, hasClickable: false, hasLink: false, hasScroll: false, isTextInput: false, mediaOverlay: null, attributes: {},
			windowHasClickable: clickables.indexOf(window) >= 0 || clickables.indexOf(document) >= 0 || typeof window.onclick === "function" || typeof document.onclick === "function",
			windowHasScroll: !namo.isReflowable && (root().getBoundingClientRect().height > window.innerHeight + 1 || root().getBoundingClientRect().width > window.innerWidth + 1)
		};
		if (!el) {
			send("onHitTested", result, request);
			return;
		}
		result.nodeName = el.localName;
		result.isTextInput = !!isTextInput(el);
		for (var i = 0; i < el.attributes.length; i++) {
			result.attributes[el.attributes[i].name] = el.attributes[i].value;
		}
		var target = el, fragments = namo.mediaOverlay.map(function (m) { return m.fragment; });
		for (var node = el; node && node.nodeType === 1; node = node.parentNode) {
			var href = node.getAttribute("href") || node.getAttributeNS("http://www.w3.org/1999/xlink", "href");
			if (!result.hasLink && href && /^(a|area)$/.test(node.localName)) {
				result.hasLink = true;
				target = node;
				result.attributes = { href: href };
				if (/(^|\s)noteref(\s|$)/.test(epubType(node))) {
					var note = href.charAt(0) === "#" ? document.getElementById(href.substring(1)) : null;
					result.nodeName = "namo_noteref";
					result.attributes.noteref = note ? note.outerHTML : null;
				} else if (/^[a-z][a-z0-9+.\-]*:/i.test(href) && href.indexOf(location.origin) !== 0) {
					result.nodeName = "namo_href";
				} else {
					result.nodeName = node.localName;
				}
			}
			if (node.localName === "object" && namo.bindings[node.getAttribute("type")]) {
				var params = Array.prototype.map.call(node.querySelectorAll("param"), function (p) {
					return encodeURIComponent(p.getAttribute("name")) + "=" + encodeURIComponent(p.getAttribute("value") || "");
				});
				result.nodeName = "namo_bindings";
				result.attributes = { handler: namo.bindings[node.getAttribute("type")], data: node.getAttribute("data"), mediaType: node.getAttribute("type"), params: params.join("&") };
				target = node;
			}
			if (isClickable(node)) {
				result.hasClickable = true;
			}
			var overflow = getComputedStyle(node);
			if (node !== root() && node !== document.body && (/(auto|scroll)/.test(overflow.overflowY) && node.scrollHeight > node.clientHeight
					|| /(auto|scroll)/.test(overflow.overflowX) && node.scrollWidth > node.clientWidth)) {
				result.hasScroll = true;
			}
			if (result.mediaOverlay === null && node.id && fragments.indexOf(node.id) >= 0) {
				result.mediaOverlay = node.id;
			}
		}
		result.rect = fraction(target.getBoundingClientRect());
		send("onHitTested", result, request);
	}

	// ---------------------------------------------------------------- selection

	function caretAt(request) {
		return document.caretRangeFromPoint(request.percentageX * window.innerWidth, request.percentageY * window.innerHeight);
	}

	function selectionReply(done) {
		var data = { rects: visibleRects(selection) };
		if (done) {
			data.startCfi = cfiOf(selection.startContainer, selection.startOffset);
			data.endCfi = cfiOf(selection.endContainer, selection.endOffset);
			data.selectedText = selection.toString();
		}
		send("onSelectionChanged", data);
	}

	var WORD = /[^\s.,!?;:"'()\[\]{}<>\u2018\u2019\u201c\u201d\u2026\u00b7\u3001\u3002]/;

	function startSelection(request) {
		var caret = caretAt(request), node = caret && caret.startContainer;
		if (!node || node.nodeType !== 3 || !isReadable(node) || !/\S/.test(node.data)) {
			selection = null;
			send("onSelectionCleared", {});
			return;
		}
		var start = Math.min(caret.startOffset, node.length - 1), end = start;
		while (start > 0 && WORD.test(node.data.charAt(start - 1))) {
			start--;
		}
		while (end < node.length && WORD.test(node.data.charAt(end))) {
			end++;
		}
		if (end === start) {
			end = start + 1;
		}
		selection = document.createRange();
		selection.setStart(node, start);
		selection.setEnd(node, end);
		// beside the text the caret finds the nearest word, even one of another page: no selection unless the word is under the point
		var x = request.percentageX * window.innerWidth, y = request.percentageY * window.innerHeight;
		if (!textRects(selection).some(function (r) { return r.left <= x && x <= r.right && r.top <= y && y <= r.bottom; })) {
			selection = null;
			send("onSelectionCleared", {});
			return;
		}
		selectionReply(true);
	}

	function changeSelectionBounds(request) {
		var caret = caretAt(request);
		if (!selection || !caret) {
			return;
		}
		var range = selection.cloneRange();
		if (request.start) {
			range.setStart(caret.startContainer, caret.startOffset);
		} else {
			range.setEnd(caret.startContainer, caret.startOffset);
		}
		if (!range.collapsed) {
			selection = range;
		}
		selectionReply(false);
	}

	// ---------------------------------------------------------------- search

	function textIndex() {
		var nodes = [], starts = [], text = "";
		var walker = document.createTreeWalker(document.body || root(), NodeFilter.SHOW_TEXT, null, false);
		for (var t = walker.nextNode(); t; t = walker.nextNode()) {
			if (isReadable(t)) {
				nodes.push(t);
				starts.push(text.length);
				text += t.data;
			}
		}
		return { nodes: nodes, starts: starts, text: text };
	}

	// the text node and offset of a position in textIndex().text; atEnd keeps a boundary in the earlier node
	function locate(index, position, atEnd) {
		for (var i = index.nodes.length - 1; i >= 0; i--) {
			if (index.starts[i] < position || (!atEnd && index.starts[i] === position)) {
				return { node: index.nodes[i], offset: position - index.starts[i] };
			}
		}
		return { node: index.nodes[0], offset: 0 };
	}

	function search(request) {
		var keyword = unescape(request.keyword || ""), results = [];
		if (keyword) {
			var index = textIndex(), lower = index.text.toLowerCase(), key = keyword.toLowerCase();
			for (var i = lower.indexOf(key); i >= 0; i = lower.indexOf(key, i + key.length)) {
				var start = locate(index, i, false), end = locate(index, i + key.length, true);
				results.push({
					keyword: index.text.substr(i, key.length),
					prevText: index.text.substring(Math.max(0, i - request.prevTextLength), i).replace(/\s+/g, " "),
					nextText: index.text.substr(i + key.length, request.nextTextLength).replace(/\s+/g, " "),
					startCfi: cfiOf(start.node, start.offset),
					endCfi: cfiOf(end.node, end.offset)
				});
			}
		}
		send("onSearched", { results: results }, request);
	}

	// ---------------------------------------------------------------- TTS

	function ttsSentences() {
		var list = [], index = textIndex(), re = /[^.!?\u3002\uff01\uff1f]+[.!?\u3002\uff01\uff1f]*["'\u201d\u2019)]*/g, m;
		index.nodes.forEach(function (node) {
			while ((m = re.exec(node.data))) {
				if (/\S/.test(m[0])) {
					var range = document.createRange();
					range.setStart(node, m.index);
					range.setEnd(node, m.index + m[0].length);
					list.push({ text: m[0].replace(/\s+/g, " ").trim(), page: pageOfRange(range) });
				}
			}
		});
		return list;
	}

	function startTTS(request) {
		var first = request.startPage === "right" ? page + pageCountShowing() - 1 : page;
		if (!tts || tts.page !== page || tts.first !== first) {
			var sentences = tts ? tts.sentences : ttsSentences(), cursor = 0;
			while (cursor < sentences.length && sentences[cursor].page < first) {
				cursor++;
			}
			tts = { sentences: sentences, page: page, first: first, cursor: cursor };
		}
		var sentence = tts.sentences[tts.cursor], text;
		if (!sentence) {
			text = "_THE_END_";
		} else if (sentence.page > page + pageCountShowing() - 1) {
			text = "_STOP_";
		} else {
			text = sentence.text;
			tts.cursor++;
		}
		send("onTTSChanged", { selectedText: text });
	}

	// ---------------------------------------------------------------- functions Java calls

	var functions = {
		finishLoad: function (request) {
			style = namo.initialStyle || {};
			theme = namo.initialTheme || {};
			if (namo.isReflowable) {
				applyStyle();
			}
			namo.initialTextInputs.forEach(function (input) {
				var el = document.getElementById(input.id);
				if (el && el.isContentEditable) {
					el.textContent = input.value;
				} else if (el) {
					el.value = input.value;
				}
			});
			var done = function () {
				layout();
				send("onLoaded", {
					pageCount: pageCount, viewDirection: direction,
					mediaOverlay: namo.mediaOverlay.map(function (m) {
						return { fragment: m.fragment, page: pageOfId(m.fragment) };
					})
				}, request);
			};
			if (document.fonts && document.fonts.ready) {
				document.fonts.ready.then(done, done);
			} else {
				done();
			}
		},
		changePage: function (request) {
			tts = tts && { sentences: tts.sentences };
			scrollToPage(request.page);
			send("onPageChanged", {
				page: page, pageCountShowing: pageCountShowing(), columnDirection: direction,
				videoRects: Array.prototype.filter.call(document.querySelectorAll("video"), function (v) {
					return isVisible(v.getBoundingClientRect());
				}).map(function (v) { return fraction(v.getBoundingClientRect()); })
			}, request);
		},
		changeStyle: function (request) {
			style = { fontSize: request.fontSize, fontFamily: request.fontFamily, lineHeight: request.lineHeight };
			applyStyle();
			tts = null;
			layout();
			send("onStyleChanged", { pageCount: pageCount }, request);
		},
		changeTheme: function (request) {
			theme = { textColor: request.textColor };
			applyStyle();
			send("onThemeChanged", {}, request);
		},
		calculateCfiPages: function (request) {
			send("onCfiPagesCalculated", {
				pages: (request.cfis || []).map(function (cfi) {
					var range = cfiRange(cfi.start, cfi.end);
					return range ? pageOfRange(range) : 1;
				})
			}, request);
		},
		calculateFragmentPages: function (request) {
			var pages = {};
			Object.keys(request.fragments || {}).forEach(function (key) {
				pages[key] = request.fragments[key].map(pageOfId);
			});
			send("onFragmentPagesCalculated", { pages: pages }, request);
		},
		search: search,
		hitTest: hitTest,
		startSelection: startSelection,
		changeSelectionBounds: changeSelectionBounds,
		confirmSelection: function () {
			if (selection) {
				selectionReply(true);
			} else {
				send("onSelectionCleared", {});
			}
		},
		calculateAnnotations: function (request) {
			send("onAnnotationCalculated", {
				annotations: (request.annotations || []).map(function (a) {
					var range = cfiRange(a.startCfi, a.endCfi), rects = [];
					if (range && range.collapsed) {
						var r = range.getBoundingClientRect();
						rects = isVisible(r) ? [fraction({ left: r.left, top: r.top, right: r.left, bottom: r.top })] : [];
					} else if (range) {
						rects = visibleRects(range);
					}
					return { type: a.type, key: a.key, visible: rects.length > 0, rects: rects };
				})
			}, request);
		},
		insertStyle: function (request) {
			styleElement("namoepublibrary_inserted_style_" + ++insertedStyles).textContent = request.inlineCssStyle || "";
		},
		playMediaOverlay: function (request) {
			functions.pauseMediaOverlay();
			moElement = request.fragment ? document.getElementById(request.fragment) : null;
			if (moElement) {
				moElement.classList.add(activeClass());
				if (namo.mediaOverlayPlaybackActiveClass) {
					root().classList.add(namo.mediaOverlayPlaybackActiveClass);
				}
				if (/^(audio|video)$/.test(moElement.localName)) {
					moElement.play();
				}
			}
		},
		pauseMediaOverlay: function () {
			if (moElement) {
				moElement.classList.remove(activeClass());
				if (/^(audio|video)$/.test(moElement.localName)) {
					moElement.pause();
				}
			}
			if (namo.mediaOverlayPlaybackActiveClass) {
				root().classList.remove(namo.mediaOverlayPlaybackActiveClass);
			}
			moElement = null;
		},
		playMedia: function () {
			mediaElements(true).forEach(function (el) {
				if (el.hasAttribute("autoplay") && (el.localName === "video" ? namo.useVideoAutoplay : namo.useAudioAutoplay)) {
					el.play();
				}
			});
		},
		pauseMedia: function (request) {
			mediaElements(false).forEach(function (el) {
				if (el.localName === "video" || !request.onlyPauseVideo) {
					el.pause();
				}
			});
		},
		startTTS: startTTS,
		nextTTS: function () {
			if (tts) {
				tts.cursor = tts.sentences.length;
				tts.page = -1;
			}
			send("onTTSChanged", { selectedText: "" });
		},
		pauseTTS: function () {
			if (tts && tts.cursor > 0) {
				tts.cursor--;
			}
		},
		stopTTS: function () {
			tts = null;
		},
		setTTSData: function (request) {
			namo.ttsData = request;
		},
		setInputText: function (request) {
			var el = document.activeElement;
			if (isTextInput(el)) {
				if (el.isContentEditable) {
					el.textContent = unescape(request.text || "");
				} else {
					el.value = unescape(request.text || "");
				}
				textChanged(el);
			}
		}
	};

	namo.executeFunction = function (request) {
		var f = request && functions[request.functionName];
		if (f) {
			try {
				f(request);
			} catch (e) {
				if (namo.debug) {
					console.log("namo." + request.functionName + ": " + e);
				}
			}
		}
	};

	// page calls for book scripts
	namo.api.changePage = function (p) {
		send("onApiCalled", { functionName: "changePage", page: p });
	};
	namo.api.changeToPrevPage = function () {
		send("onApiCalled", { functionName: "changeToPrevPage" });
	};
	namo.api.changeToNextPage = function () {
		send("onApiCalled", { functionName: "changeToNextPage" });
	};
})();
