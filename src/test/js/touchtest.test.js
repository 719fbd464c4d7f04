// The TouchTest JavaScript in jsdom: injected and called with the strings the driver loads
// into the web view (javascript: URLs), answering through stand-ins of the driver's bridges.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

const script = fs.readFileSync(path.join(__dirname,
  '../../main/resources/com/dalnonex/android/touchtest/resources/touchtest.js'), 'utf8');

const page = `<!DOCTYPE html><html><head><title>Example</title></head><body>
  <p id="greeting">Hello,
    world</p>
  <input id="name" type="text">
  <button id="ok">OK</button>
</body></html>`;

// A page in the app's web view with the driver's bridges, the script injected as TTWebViewClient does.
function open() {
  const dom = new JSDOM(page, { runScripts: 'outside-only', url: 'https://app.example/page.html' });
  const window = dom.window;
  const bridge = { answers: [], recorded: [], loaded: [] };
  window.javascriptInjector = { getScriptToBeInjected: () => script };
  window.touchLocatorJavascriptOutputEvaluator = {
    didFinishOutputEvaluation: (command, result) => bridge.answers.push([command, result]),
  };
  window.autGetRecordedAction = { addAction: (json) => bridge.recorded.push(json) };
  window.checkWebViewIsActive = { setWebPageLoad: (number) => bridge.loaded.push(number) };
  // WebView.loadUrl("javascript:...") as the driver calls it
  bridge.load = (url) => window.eval(url.substring('javascript:'.length));
  bridge.load('javascript:(function(){var ttwrScript = javascriptInjector.getScriptToBeInjected("window.ttw_autScripts"); eval(ttwrScript);})()');
  return { window, bridge };
}

// java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20")
function urlEncode(s) {
  return encodeURIComponent(s).replace(/[!'()~]/g, (c) => '%' + c.charCodeAt(0).toString(16).toUpperCase());
}

// TTAUTJavaScriptEvaluator.getOutput
function output(bridge, command, arg1) {
  const json = JSON.stringify({ command, params: { arg1, arg2: '' } });
  bridge.load("javascript:(function(){TTWAutomation_performOutput('" + urlEncode(json) + "');})()");
  const [answeredCommand, result] = bridge.answers.pop();
  assert.strictEqual(answeredCommand, command);
  return JSON.parse(result).value;
}

test('the page answers the driver\'s readiness checks', () => {
  const { bridge } = open();
  bridge.load("javascript:window.top.touchLocatorJavascriptOutputEvaluator.didFinishOutputEvaluation('window.ttr_initialized', window.ttr_initialized)");
  assert.deepStrictEqual(bridge.answers, [['window.ttr_initialized', true]]);
  bridge.load('javascript:(function(){ if(window.tta_initialized === true) { checkWebViewIsActive.setWebPageLoad(3) } else { console.log(\'MANU TTA.JS not ready on AUT\') } })()');
  assert.deepStrictEqual(bridge.loaded, [3]);
});

test('webClick: the element\'s bounds are answered for the driver\'s tap', () => {
  const { window, bridge } = open();
  // jsdom lays nothing out: the button's box stands in for the web view's layout
  window.document.getElementById('ok').getBoundingClientRect = () => ({ left: 10, top: 20, width: 100, height: 40 });
  bridge.load('javascript:window.TouchTestLocator.inspectWithLocator("id=ok");');
  assert.deepStrictEqual(bridge.answers.map(([c, r]) => [c, JSON.parse(r)]),
    [['inspectWithLocator', { x: 10, y: 20, w: 100, h: 40 }]]);
});

test('webType: the value is typed into the input', () => {
  const { window, bridge } = open();
  const input = window.document.getElementById('name');
  const events = [];
  input.addEventListener('input', () => events.push('input'));
  input.addEventListener('change', () => events.push('change'));
  const action = JSON.stringify({ name: 'type', data: { params: { arg1: 'id=name', arg2: "Ann O'Neil" } } });
  bridge.load("javascript:(function(){TTWAutomation_performAction('" + urlEncode(action) + "');"
    + "window.top.touchLocatorJavascriptOutputEvaluator.didFinishOutputEvaluation('action', 'true')})()");
  assert.strictEqual(input.value, "Ann O'Neil");
  assert.deepStrictEqual(events, ['input', 'change']);
  assert.deepStrictEqual(bridge.answers, [['action', 'true']]);
});

test('webIsElementPresent: true for an element on the page, false for none', () => {
  const { bridge } = open();
  assert.strictEqual(output(bridge, 'output-elementPresent', 'id=ok'), true);
  assert.strictEqual(output(bridge, 'output-elementPresent', "//button[text()='Cancel']"), false);
});

test('webElementText: the element\'s text', () => {
  const { bridge } = open();
  assert.strictEqual(output(bridge, 'output-elementText', 'id=greeting'), 'Hello, world');
});

test('recording: a web click is located at the touched point for the driver', () => {
  const { window, bridge } = open();
  const button = window.document.getElementById('ok');
  button.getBoundingClientRect = () => ({ left: 10, top: 20, width: 100, height: 40 });
  window.document.elementFromPoint = (x, y) => (x === 15 && y === 30 ? button : null);
  bridge.load('javascript:window.TouchTestLocator.inspectWithPoint(15, 30);');
  assert.deepStrictEqual(bridge.answers.map(([c, r]) => [c, JSON.parse(r)]), [['inspectWithPoint', {
    x: 10, y: 20, w: 100, h: 40, tagName: 'BUTTON',
    locators: { selected: 'id', locators: { id: 'ok', tagname: 'button', xpath: { xpath_full: '/html[1]/body[1]/button[1]' } } },
  }]]);
});

test('recording: what the person types is reported through autGetRecordedAction', () => {
  const { window, bridge } = open();
  const input = window.document.getElementById('name');
  input.value = 'Ann';
  input.dispatchEvent(new window.Event('change', { bubbles: true }));
  assert.deepStrictEqual(bridge.recorded, ['{"action":"type","locator":"id=name","value":"Ann"}']);
});
