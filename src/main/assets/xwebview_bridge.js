// Page side of BridgeWebView: WebViewJavascriptBridge.callHandler(name, data, callback).
(function () {
    if (window.WebViewJavascriptBridge) {
        return;
    }
    var callbacks = {};
    var seq = 0;
    window.WebViewJavascriptBridge = {
        callHandler: function (name, data, callback) {
            if (typeof data === 'function') {
                callback = data;
                data = null;
            }
            var id = '';
            if (callback) {
                id = 'cb_' + (++seq);
                callbacks[id] = callback;
            }
            var text = data == null ? '' : (typeof data === 'string' ? data : JSON.stringify(data));
            window.XWebBridgeNative.send(name, text, id);
        },
        _respond: function (id, data) {
            var callback = callbacks[id];
            if (callback) {
                delete callbacks[id];
                callback(data);
            }
        }
    };
    var event = document.createEvent('Events');
    event.initEvent('WebViewJavascriptBridgeReady', false, false);
    event.bridge = window.WebViewJavascriptBridge;
    document.dispatchEvent(event);
})();
