// Card page script: fits the card text into its box and tells the app (the "Android" bridge,
// where the page has one) when the text and the image are ready.
var isiPad = false;

function setIsiPad(value) {
    isiPad = value;
}

function adjustCardHtmlSize() {
    var card = document.getElementById('cardHTML');
    if (card) {
        var size = isiPad ? 48 : 32;
        card.style.fontSize = size + 'px';
        while (size > 8 && (card.scrollHeight > card.clientHeight || card.scrollWidth > card.clientWidth)) {
            size -= 2;
            card.style.fontSize = size + 'px';
        }
    }
    if (window.Android) Android.setTextLoaded(true);
}

function preloadImage(path) {
    var image = new Image();
    image.onload = image.onerror = function () {
        if (window.Android) Android.setImageLoaded(true);
    };
    image.src = path;
}
