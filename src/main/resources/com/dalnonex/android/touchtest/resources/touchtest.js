/*
 * TouchTest JavaScript: injected by the driver into the pages of the app's web views
 * (TTWebViewClient.onPageFinished evaluates it inside a function, so everything the driver
 * calls is set on window).
 *
 * The driver calls:
 *   TTWAutomation_performAction(encodedJSON)  an action {"name", "data": {"params": {"arg1", "arg2", "arg3"}}}
 *   TTWAutomation_performOutput(encodedJSON)  an output {"command", "params": {"arg1", "arg2"}}, answered {"value": ...}
 *   TouchTestLocator.inspectWithLocator(locator)  answers the element's bounds {"x", "y", "w", "h"}
 *   TouchTestLocator.inspectWithPoint(x, y)  answers the bounds, tagName and locators of the element at that point
 *   window.ttr_initialized, window.tta_initialized  true once this script has run
 * Answers go through the bridges the driver registers:
 *   touchLocatorJavascriptOutputEvaluator.didFinishOutputEvaluation(command, result)
 *   autGetRecordedAction.addAction(actionJSON)  the person's web actions while recording
 */
(function (window) {
	if (window.ttr_initialized === true) {
		return;
	}

	var frameDocument = null; // the document selected by selectFrame, null for the page's own

	function currentDocument() {
		return frameDocument || window.document;
	}

	function decode(text) {
		try {
			return decodeURIComponent(text);
		} catch (e) {
			return text; // already decoded on the way in
		}
	}

	function answer(command, result) {
		window.top.touchLocatorJavascriptOutputEvaluator.didFinishOutputEvaluation(command, result);
	}

	// Locators: id=, name=, css=, link=, tagname=, xpath= or a bare XPath
	function findAll(locator) {
		var doc = currentDocument();
		var i = locator.indexOf('=');
		var type = i > 0 ? locator.substring(0, i) : '';
		var value = locator.substring(i + 1);
		var list = [];
		if (type === 'id') {
			list = [doc.getElementById(value)];
		} else if (type === 'name') {
			list = doc.getElementsByName(value);
		} else if (type === 'css') {
			list = doc.querySelectorAll(value);
		} else if (type === 'tagname') {
			list = doc.getElementsByTagName(value);
		} else if (type === 'link') {
			list = Array.prototype.filter.call(doc.getElementsByTagName('a'), function (a) {
				return text(a) === value;
			});
		} else {
			var result = doc.evaluate(type === 'xpath' ? value : locator, doc, null, XPathResult.ORDERED_NODE_SNAPSHOT_TYPE, null);
			for (var n = 0; n < result.snapshotLength; n++) {
				list.push(result.snapshotItem(n));
			}
		}
		return Array.prototype.filter.call(list, function (e) { return e !== null; });
	}

	function find(locator) {
		return findAll(locator)[0] || null;
	}

	function text(element) {
		return element.textContent.replace(/\s+/g, ' ').trim();
	}

	function visible(element) {
		for (var e = element; e && e.nodeType === 1; e = e.parentNode) {
			var style = e.ownerDocument.defaultView.getComputedStyle(e);
			if (style.display === 'none' || style.visibility === 'hidden') {
				return false;
			}
		}
		return true;
	}

	// locator@attribute
	function attributeOf(locatorAndName, all) {
		var at = locatorAndName.lastIndexOf('@');
		var name = locatorAndName.substring(at + 1);
		var values = findAll(locatorAndName.substring(0, at)).map(function (e) { return e.getAttribute(name); });
		return all ? values.join(',') : values[0];
	}

	function fullXPath(element) {
		var path = '';
		for (var e = element; e && e.nodeType === 1; e = e.parentNode) {
			var index = 1;
			for (var s = e.previousElementSibling; s; s = s.previousElementSibling) {
				if (s.tagName === e.tagName) {
					index++;
				}
			}
			path = '/' + e.tagName.toLowerCase() + '[' + index + ']' + path;
		}
		return path;
	}

	function locatorValue(element) {
		if (element.id) {
			return 'id=' + element.id;
		}
		if (element.getAttribute('name')) {
			return 'name=' + element.getAttribute('name');
		}
		return fullXPath(element);
	}

	// Bounds in the page's viewport, in CSS pixels
	function bounds(element) {
		var r = element.getBoundingClientRect();
		var x = r.left;
		var y = r.top;
		for (var w = element.ownerDocument.defaultView; w.frameElement; w = w.parent) {
			var f = w.frameElement.getBoundingClientRect();
			x += f.left;
			y += f.top;
		}
		return { x: x, y: y, w: r.width, h: r.height };
	}

	function fire(element, type) {
		element.dispatchEvent(new window.Event(type, { bubbles: true, cancelable: true }));
	}

	function mouse(element, type) {
		element.dispatchEvent(new window.MouseEvent(type, { bubbles: true, cancelable: true, view: window }));
	}

	// The last message of each dialog, for the alert, confirmation and prompt outputs
	var dialogs = { alert: '', confirm: '', prompt: '' };
	['alert', 'confirm', 'prompt'].forEach(function (name) {
		var original = window[name];
		window[name] = function (message) {
			dialogs[name] = String(message);
			return original.apply(window, arguments);
		};
	});

	function lastDialog(name) {
		var message = dialogs[name];
		dialogs[name] = '';
		return message;
	}

	var actions = {
		type: function (p) {
			var element = find(p.arg1);
			element.value = p.arg2;
			fire(element, 'input');
			fire(element, 'change');
		},
		selectFrame: function (p) {
			if (p.arg1 === 'relative=top' || p.arg1 === 'relative=parent') {
				frameDocument = null;
			} else {
				frameDocument = find(p.arg1).contentDocument;
			}
		},
		dragAndDrop: function (p) {
			var from = find(p.arg1);
			var to = find(p.arg2) || from;
			mouse(from, 'mousedown');
			mouse(to, 'mousemove');
			mouse(to, 'mouseup');
		},
		runScript: function (p) {
			window.eval(p.arg1);
		},
		scroll: function (p) {
			var element = p.arg1 ? find(p.arg1) : null;
			if (element) {
				element.scrollLeft += Number(p.arg2);
				element.scrollTop += Number(p.arg3);
			} else {
				window.scrollBy(Number(p.arg2), Number(p.arg3));
			}
		},
		touchUp: function (p) {
			fire(find(p.arg1), 'touchend');
		}
	};

	var outputs = {
		'output-htmlSource': function () { return currentDocument().documentElement.outerHTML; },
		'output-elementPresent': function (p) { return find(p.arg1) !== null; },
		'output-elementVisible': function (p) { var e = find(p.arg1); return e !== null && visible(e); },
		'output-elementReadyForAction': function (p) { var e = find(p.arg1); return e !== null && visible(e) && !e.disabled; },
		'output-inputValue': function (p) { return find(p.arg1).value; },
		'output-elementText': function (p) { return text(find(p.arg1)); },
		'output-alert': function () { return lastDialog('alert'); },
		'output-confirmation': function () { return lastDialog('confirm'); },
		'output-prompt': function () { return lastDialog('prompt'); },
		'output-bodyText': function () { return text(currentDocument().body); },
		'output-eval': function (p) { return window.eval(p.arg1); },
		'output-innerHTML': function (p) { return find(p.arg1).innerHTML; },
		'output-location': function () { return window.location.href; },
		'output-title': function () { return currentDocument().title; },
		'output-xpathCount': function (p) { return String(findAll(p.arg1).length); },
		'output-allElementText': function (p) { return findAll(p.arg1).map(text).join(','); },
		'output-allAttributeValue': function (p) { return attributeOf(p.arg1, true); },
		'output-attributeValue': function (p) { return attributeOf(p.arg1, false); },
		'output-textPresent': function (p) { return text(currentDocument().body).indexOf(p.arg1) >= 0; }
	};

	window.TTWAutomation_performAction = function (encodedAction) {
		var action = JSON.parse(decode(encodedAction));
		actions[action.name](action.data.params);
	};

	window.TTWAutomation_performOutput = function (encodedOutput) {
		var output = JSON.parse(decode(encodedOutput));
		var value = outputs[output.command](output.params);
		answer(output.command, JSON.stringify({ value: value }));
	};

	window.TouchTestLocator = {
		inspectWithLocator: function (locator) {
			var element = find(locator);
			answer('inspectWithLocator', element ? JSON.stringify(bounds(element)) : null);
		},
		inspectWithPoint: function (x, y) {
			var element = window.document.elementFromPoint(x, y);
			var inspected = null;
			if (element) {
				var locators = { tagname: element.tagName.toLowerCase(), xpath: { xpath_full: fullXPath(element) } };
				var selected = 'xpath.xpath_full';
				if (element.getAttribute('name')) {
					locators.name = element.getAttribute('name');
					selected = 'name';
				}
				if (element.id) {
					locators.id = element.id;
					selected = 'id';
				}
				inspected = bounds(element);
				inspected.tagName = element.tagName;
				inspected.locators = { selected: selected, locators: locators };
			}
			answer('inspectWithPoint', inspected ? JSON.stringify(inspected) : null);
		}
	};

	// Recording: what the person types or selects in the page is reported to the driver,
	// which keeps it only while a recording runs (taps are recorded by the driver itself).
	window.document.addEventListener('change', function (event) {
		var element = event.target;
		if (!window.top.autGetRecordedAction || !element.tagName) {
			return;
		}
		var action = null;
		var tag = element.tagName.toLowerCase();
		if (tag === 'select') {
			action = { action: 'select', locator: locatorValue(element), value: 'label=' + text(element.options[element.selectedIndex]) };
		} else if (tag === 'textarea' || (tag === 'input' && /^(text|password|email|search|tel|url|number)$/.test(element.type))) {
			action = { action: element.type === 'password' ? 'typePassword' : 'type', locator: locatorValue(element), value: element.value };
		}
		if (action) {
			window.top.autGetRecordedAction.addAction(JSON.stringify(action));
		}
	}, true);

	window.ttr_initialized = true;
	window.tta_initialized = true;
})(window);
