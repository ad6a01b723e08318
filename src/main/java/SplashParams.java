/** What the splash descriptor is asked for: screen width, height and program version. */
final class SplashParams {

    final int first;
    final int second;
    final int third;

    SplashParams(int first, int second, int third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
