// Drives the served browser version in headless Chromium: node browser.mjs URL SCENARIO [FILE].
// "home" clicks a home menu button and looks for its screen; "photos" adds FILE (a magenta image)
// through CHOOSE FILES, reloads, and removes it again. Pixels are read from screenshots at
// 1280x720, where design coordinates are screen pixels with y flipped. Exits non-zero on failure.
import puppeteer from 'puppeteer-core';

const [url, scenario, file] = process.argv.slice(2);
const browser = await puppeteer.launch({
  executablePath: '/usr/bin/chromium', headless: true,
  args: ['--no-sandbox', '--use-angle=swiftshader', '--enable-unsafe-swiftshader', '--disable-background-networking',
    '--disable-component-update', '--disable-sync', '--no-first-run', '--window-size=1280,720'],
});
const sleep = seconds => new Promise(done => setTimeout(done, seconds * 1000));
const yellow = ([r, g, b]) => r > 200 && g > 180 && b < 120;
const magenta = ([r, g, b]) => r > 200 && g < 80 && b > 200;

/** The colour of one screen pixel, decoded by the page from a 1x1 screenshot. */
async function pixel(page, x, y) {
  const png = await page.screenshot({encoding: 'base64', clip: {x, y, width: 1, height: 1}});
  return page.evaluate(async png => {
    const image = new Image();
    image.src = 'data:image/png;base64,' + png;
    await image.decode();
    const canvas = document.createElement('canvas');
    canvas.width = canvas.height = 1;
    const context = canvas.getContext('2d');
    context.drawImage(image, 0, 0);
    return Array.from(context.getImageData(0, 0, 1, 1).data.slice(0, 3));
  }, png);
}

/** Waits up to 90 s for the pixel to pass the test; the first frames are the preloader. */
async function see(page, x, y, test, what) {
  for (const end = Date.now() + 90000; Date.now() < end; await sleep(0.5)) {
    if (test(await pixel(page, x, y))) return;
  }
  throw new Error(`never saw ${what}: pixel (${x}, ${y}) is ${await pixel(page, x, y)}`);
}

/** A press and release with a pause between, as a player clicks. */
async function click(page, x, y) {
  await page.mouse.move(x, y);
  await sleep(0.3);
  await page.mouse.down();
  await sleep(0.15);
  await page.mouse.up();
}

/** Loads the page and opens the billboards screen from home. */
async function billboards(page) {
  await see(page, 116, 337, yellow, 'the home menu');
  await click(page, 150, 535);
  await see(page, 80, 600, yellow, 'the billboards screen and its CHOOSE FILES button');
}

try {
  const page = await browser.newPage();
  await page.setViewport({width: 1280, height: 720});
  page.on('pageerror', error => console.log('page error:', error.message));
  await page.goto(url);
  if (scenario === 'home') {
    await see(page, 116, 337, yellow, 'the home menu');
    await page.mouse.move(150, 469);
    await sleep(1);
    const cursor = await page.evaluate(() => document.querySelector('canvas').style.cursor);
    if (cursor !== 'pointer') throw new Error(`the cursor over GARAGE is "${cursor}"`);
    await click(page, 150, 469);
    await see(page, 70, 470, yellow, "the garage's CAR row");
  } else if (scenario === 'photos') {
    await billboards(page);
    const chooser = page.waitForFileChooser({timeout: 10000});
    await click(page, 230, 587);
    await (await chooser).accept([file]);
    await see(page, 852, 366, magenta, 'the chosen photo in the gallery');
    await page.reload();
    await billboards(page);
    await see(page, 852, 366, magenta, 'the photo after a reload');
    await click(page, 852, 366);
    await sleep(1);
    await click(page, 1073, 475);
    await see(page, 920, 366, yellow, 'the logo back in place of the removed photo');
  } else throw new Error(`no scenario ${scenario}`);
} finally {
  await browser.close();
}
