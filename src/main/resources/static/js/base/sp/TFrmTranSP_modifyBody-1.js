// The line of a promotion pack: only a draft (status 0) can be changed.
function page_main(status) {
    if (String(status) !== '0')
        document.querySelectorAll('form input, form select').forEach(function (input) {
            input.disabled = true;
        });
}

function fieldValue(id) {
    return parseFloat(document.getElementById(id).value) || 0;
}

// A new discount gives the price: the standard price times the discount.
function Discount_oninput() {
    document.getElementById('OriUP_').value = (fieldValue('GoodUP_') * fieldValue('Discount_')).toFixed(2);
}

// A new price gives the discount: the price over the standard price.
function OriUP_oninput() {
    var goodUP = fieldValue('GoodUP_');
    if (goodUP !== 0)
        document.getElementById('Discount_').value = (fieldValue('OriUP_') / goodUP).toFixed(2);
}
