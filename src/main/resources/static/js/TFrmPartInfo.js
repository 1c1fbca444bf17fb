// 新增商品料号: the inputs that the user's rights and the company's options allow.

// With codes given by the program, the code box is not typed in.
function allowDiyPartCode(allow) {
    var input = document.getElementById('partCode');
    if (input)
        input.readOnly = !allow;
}

function lockPrices(ids, allow) {
    ids.forEach(function (id) {
        var input = document.getElementById(id);
        if (input)
            input.readOnly = !allow;
    });
}

function showInUP(allow) {
    lockPrices(['inUP'], allow);
}

function showOutUP(allow) {
    lockPrices(['listUP', 'vipUP'], allow);
}

function showWholesaleUP(allow) {
    lockPrices(['outUP2'], allow);
}

function showBottomUP(allow) {
    lockPrices(['outUP'], allow);
}

// After 保存, the boxes of the saved part are emptied for the next one.
function clearInput() {
    ['partCode', 'desc', 'spec', 'enDesc', 'enSpec', 'eShopDesc', 'barCode', 'oldBarCode', 'boxCode', 'remark'].forEach(
        function (id) {
            var input = document.getElementById(id);
            if (input)
                input.value = '';
        });
}
