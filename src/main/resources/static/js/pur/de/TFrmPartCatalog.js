// The cart on the phone (TFrmPartCatalog.detail_phone): its quantities stepped and saved.

// The quantity of a phone cart line, stepped by the buttons or typed.
function count(input, step) {
    if (input.tagName !== 'INPUT')
        input = input.parentElement.querySelector('input[name="num"]');
    if (step)
        input.value = Math.max(0, parseFloat(input.value || 0) + step);
}

// The phone cart's quantities (each input's id is its line's UID_) go to saveData.
function saveShopping() {
    var body = [];
    document.querySelectorAll('.block402 input[name="num"]').forEach(function (input) {
        body.push({ UID_: parseInt(input.id, 10), Num_: input.value });
    });
    var params = new URLSearchParams();
    params.append('data', JSON.stringify({ body: body }));
    fetch('TFrmPartCatalog.saveData', { method: 'POST', body: params }).then(function (resp) {
        return resp.json();
    }).then(function (rm) {
        alert(rm.message);
        if (rm.result)
            location.reload();
    });
}
