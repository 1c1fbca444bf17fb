// The sales quote page: a quote that is not a draft (status 0) shows its head read only.
function page_main(status) {
    if (status != 0)
        document.querySelectorAll('form input, form select').forEach(function (input) {
            input.readOnly = true;
        });
}

// Saves the changed head by itself every that many seconds (0: only on demand).
function initTran(second) {
    var form = document.getElementById('head');
    var seconds = parseInt(second, 10);
    if (!form || !(seconds > 0))
        return;
    var changed = false;
    form.addEventListener('input', function () {
        changed = true;
    });
    setInterval(function () {
        if (changed)
            submitForm('head', 'save');
    }, seconds * 1000);
}

// Keeps this document in the user's memory, to paste its lines into another of the kind.
function saveTicket(tb, tbNo) {
    fetch('FrmCredentialTicket.save?tb=' + encodeURIComponent(tb) + '&tbNo=' + encodeURIComponent(tbNo))
        .then(function (resp) { return resp.json(); })
        .then(function (rm) {
            alert(rm.message);
            location.reload();
        });
}

// A price or quantity changed in the grid saves the quote's lines at once.
function onGridEdit(input) {
    saveTran('TFrmTranCC.saveData', input);
}
