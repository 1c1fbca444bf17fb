// The part detail page: the box it draws in, and the quantities of the model's subitems.
function productDetail() {
    this.box = null;
}

productDetail.prototype.repaint = function (id) {
    this.box = document.getElementById(id);
};

// Every subitem quantity starts at 0; a subitem with a quantity is the one ticked.
productDetail.prototype.load = function () {
    document.querySelectorAll('input[role="Num_"]').forEach(function (input) {
        input.value = '0';
    });
};
