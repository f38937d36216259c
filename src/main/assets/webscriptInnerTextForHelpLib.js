dtalker.viewSource(document.body.innerText);
