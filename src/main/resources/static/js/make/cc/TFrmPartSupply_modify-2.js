// The purchase quote pages (TFrmPartSupply.modify, FrmTranCB.modify); saveTran, initTran and displaySwitchID come from
// the document page's script (modifyDocument-7.js).

// Only a draft (status 0) can be changed: the head and the grid of any other quote are read-only.
function page_main(status) {
    if (status === 0)
        return;
    document.querySelectorAll('#head input, #head select, tr[data-row] input').forEach(function (box) {
        box.readOnly = true;
    });
}

// A price, batch or remark changed in the grid saves the quote's lines at once.
function onGridEdit(input) {
    var form = document.getElementById('head').getAttribute('action').split('.')[0];
    saveTran(form + '.saveData', input);
}
