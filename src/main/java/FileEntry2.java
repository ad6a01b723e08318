final class FileEntry2 {
    public String url;
    public String localPath;
    public String name;
}
