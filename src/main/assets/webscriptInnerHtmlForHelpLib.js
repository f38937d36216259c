dtalker.viewSource(document.documentElement.innerHTML);
