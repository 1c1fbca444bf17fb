function quantity() {
    var input = document.getElementById('num');
    return input ? input.value : '1';
}

// The ticked part of the page (chkPartCode), in the quantity of the footer.
function postPartCode(isSpare, isGift, tb) {
    var codes = [];
    document.querySelectorAll('input[name="chkPartCode"]:checked').forEach(function (box) {
        codes.push(box.value);
    });
    postParts(tb, codes, quantity);
}

// The model's subitems given a quantity: on a phone the input carries the part (data-num_), on PC
// its grid row's record does (data-row).
function postPartSubList(tb) {
    var nums = {};
    document.querySelectorAll('input[role="Num_"], tr[data-row] input[name="Num_"]').forEach(function (input) {
        var record = input.getAttribute('data-num_') || input.closest('tr').getAttribute('data-row');
        if (parseFloat(input.value) > 0)
            nums[JSON.parse(record).Code_] = input.value;
    });
    postParts(tb, Object.keys(nums), function (code) {
        return nums[code];
    });
}

// A promotion pack's parts are picked on its page.
function shop_addTBNo(params) {
    location.href = 'TFrmTranSP.spDetail?tbNo=' + encodeURIComponent(params.tbNo) + '&tb=' + encodeURIComponent(params.toTB);
}

// The ticked lines of the pack: their parts, in the quantity of the footer.
function addFromSP(tbNo, tb) {
    var codes = [];
    document.querySelectorAll('input[name="chkPartCode"]:checked').forEach(function (box) {
        var code = box.closest('tr').querySelector('span.code');
        if (code)
            codes.push(code.textContent);
    });
    postParts(tb, codes, quantity);
}

// The main images: one shown at a time, the buttons go back and forth.
function initSwiper() {
    document.querySelectorAll('.swiper').forEach(function (swiper) {
        var images = swiper.querySelectorAll('img');
        var index = 0;
        function show() {
            images.forEach(function (image, i) {
                image.style.display = i === index ? '' : 'none';
            });
        }
        var prev = swiper.querySelector('.prev'), next = swiper.querySelector('.next');
        if (prev)
            prev.onclick = function () {
                index = (index + images.length - 1) % images.length;
                show();
            };
        if (next)
            next.onclick = function () {
                index = (index + 1) % images.length;
                show();
            };
        show();
    });
}

// The option buttons of a model pick its subitems: the rows whose text holds every picked option.
function initMarque(formId) {
    var picked = {};
    document.querySelectorAll('#' + formId + ' button').forEach(function (button) {
        button.onclick = function () {
            picked[button.name] = picked[button.name] === button.textContent ? undefined : button.textContent;
            document.querySelectorAll('.dbgrid tr, .chunk').forEach(function (row) {
                var text = row.textContent, show = true;
                for (var name in picked)
                    if (picked[name] && text.indexOf(picked[name]) < 0)
                        show = false;
                row.style.display = show ? '' : 'none';
            });
        };
    });
}

// Enter in the quantity box adds the ticked lines.
function addShortcuts() {
    var input = document.getElementById('num');
    if (input)
        input.addEventListener('keydown', function (event) {
            if (event.key === 'Enter') {
                var link = document.querySelector('footer a.button');
                if (link)
                    link.click();
            }
        });
}
