// 上游/下游商品同步: the brands ticked in the list are posted to an action.

// Clears the hidden inputs left by an earlier post, so only what is ticked now goes.
function clearNearHidden() {
    document.querySelectorAll('#form input[type="hidden"]').forEach(function (input) {
        input.remove();
    });
}

// A click on a row of the list ticks or clears its checkbox.
function blockCheck() {
    trCheck();
}

// Posts the ticked brands (checkBoxName) to the action.
function submitAction(action) {
    var form = document.getElementById('form');
    if (!form.querySelector('input[name="checkBoxName"]:checked')) {
        alert('请先选择需要同步的品牌！');
        return;
    }
    form.method = 'post';
    form.action = action;
    form.submit();
}
